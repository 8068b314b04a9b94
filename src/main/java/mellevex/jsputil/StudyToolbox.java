package mellevex.jsputil;

import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMFieldManager;
import mellevex.imtables.WorklistResult;
import mellevex.imtables.WorklistTableParams;
import mellevex.tables.Result;
import mellevex.tables.SQLResult;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;
import mellevex.util.RepositoryHandler;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;

/**
 * Study helpers: the study folder and study values read from the study table.
 */
public class StudyToolbox {

    static final IMFieldManager STUDY_FM = new IMFieldManager("Dcfields", "Dctypes", IMEnvBase.getEnv("STUDYTBL"));

    public static String getStudyDir(String study) {
        return RepositoryHandler.getLocation(RepositoryHandler.DATA, study);
    }

    /**
     * The values of the field codes of studies of the study table: study UID -> (code -> value),
     * for the studies found only, without the fields that are empty.
     */
    public static Map<String, Properties> getStudyProperties(String[] fieldCodes, IMSession is, String[] studies) {
        LinkedHashSet<String> fields = new LinkedHashSet<String>(Arrays.asList(fieldCodes));
        // SYUI is always selected because it keys the output map. It lands in a study's values
        // only if fieldCodes lists it.
        fields.add("SYUI");
        TableParams tp = new TableParams();
        tp.setDefaultFields(fields.toArray(new String[fields.size()]));
        // SQLResult splits a filter on ";" into an "in" list, e.g. {"1.2","1.3"} becomes
        // "1.2;1.3", then "in (?, ?)".
        tp.getFilters().setProperty("SYUI", String.join(";", studies));
        TableDescriptor td = new TableDescriptor();
        td.setFieldManager(STUDY_FM);
        td.setTableParams(tp);
        Map<String, Properties> out = new HashMap<String, Properties>();
        Result r = new SQLResult(td);
        while (r.next()) {
            Properties values = new Properties();
            for (String code : fieldCodes) {
                // Empty fields come back as null, and Properties cannot hold null values, so those
                // codes are left out of the study's values.
                if (r.getValue(code) != null) {
                    values.setProperty(code, r.getValue(code));
                }
            }
            // If a UID comes back in two rows, the later row's values replace the earlier ones.
            out.put(r.getValue("SYUI"), values);
        }
        return out;
    }

    /** The session user's worklist limited to one study. */
    public static WorklistResult getSingleStudyResult(IMSession is, String study) {
        WorklistTableParams tp = new WorklistTableParams(is, is.regID, is.hasRight("A"));
        tp.getFilters().setProperty("SYUI", study);
        TableDescriptor td = new TableDescriptor();
        td.setFieldManager(STUDY_FM);
        td.setTableParams(tp);
        return new WorklistResult(is, td, true, false);
    }
}
