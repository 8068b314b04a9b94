package mellevex.imtables;

/**
 * Field manager of the study table (the worklist).
 */
public class IMFieldManager extends IMBaseFieldManager {

    /**
     * @param fieldsTable the field table (code -> column)
     * @param typesTable the table of field types; not read, as values are read and compared as
     *            text
     * @param studyTable the study table
     */
    public IMFieldManager(String fieldsTable, String typesTable, String studyTable) {
        // Only the field table and the study table reach the base class; typesTable is dropped
        // here.
        super(fieldsTable, studyTable);
    }
}
