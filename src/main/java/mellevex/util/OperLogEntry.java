package mellevex.util;

import java.util.EnumMap;
import java.util.Map;

/**
 * One entry of the operations log: an operation on an object of some level, with named fields.
 * It is written as one line, e.g. "STUDY archive_get: USER=demo|STUDY=1.2.3|MESSAGE=...".
 */
public class OperLogEntry {

    /** What kind of object the operation was done on. */
    public enum LEVEL {
        STUDY
    }

    /** The fields an entry can carry, written in this order. */
    public enum FIELD {
        USER, STUDY, PNAME, PID, ACCNO, MODALITY, STUDYDATE, STUDYDESCR, HOST, MOVETARGET, MESSAGE
    }

    private final LEVEL m_level;
    private final String m_operation;
    /**
     * EnumMap iterates in FIELD declaration order, so fields are written in that order whatever
     * order they were set in.
     */
    private final Map<FIELD, String> m_fields = new EnumMap<FIELD, String>(FIELD.class);

    public OperLogEntry(LEVEL level, String operation) {
        m_level = level;
        m_operation = operation;
    }

    /** Sets a field; a null or empty value leaves the field out of the line. */
    public void setField(FIELD field, String value) {
        // Setting a field again replaces its value.
        m_fields.put(field, value);
    }

    /** Writes the entry as one line with the given syslog level. */
    public void log(Syslog logger, int level) {
        StringBuilder line = new StringBuilder(m_level + " " + m_operation + ":");
        // The first written field follows the colon after a space; later ones follow a '|'. An
        // entry with no written field ends at the colon.
        String sep = " ";
        for (Map.Entry<FIELD, String> field : m_fields.entrySet()) {
            if (field.getValue() != null && !field.getValue().isEmpty()) {
                line.append(sep).append(field.getKey()).append('=').append(field.getValue());
                sep = "|";
            }
        }
        logger.syslog(level, line.toString());
    }
}
