package mellevex.http.rmi;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.iface.Phonebook;
import com.calretro.rmisubstitute.param.RmiObjectFingerprint;
import com.calretro.rmisubstitute.param.RmiScriptContext;
import com.calretro.rmisubstitute.param.dotcom.DotcomResult;
import com.calretro.rmisubstitute.param.multihub.MHStudyData;

import mellevex.archive.ArchiveRetrieve;
import mellevex.dcprocessing.StudyForwarder;
import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomDevice;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.taskd.IMScriptContext;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * What the calls ask this server to do, on the device where they run.
 */
public class PhonebookImpl implements Phonebook {

    /**
     * Builds an ArchiveRetrieve for the calling device. The caller's session is cast to IMSession,
     * so the context must carry one. The forced flag and target are passed through unchanged.
     */
    @Override
    public String doArchiveGet(RMIContext context, RmiScriptContext taskContext, Properties studies, String target,
                               boolean isForced) {
        return new ArchiveRetrieve((IMSession) context.getSession(), new IMScriptContext(taskContext),
                                   context.getCallerDevice(), isForced, target).getStudies(studies);
    }

    /** This device as its configuration describes it, whether or not the call crossed the boundary. */
    @Override
    public DotcomResult collectDotcomInfo(RMIContext context, boolean onlyAttached) throws IMException {
        DotcomDevice self = DotcomConfig.selfDevice();
        DotcomResult result = new DotcomResult();
        result.m_deviceId = self.getId();
        result.m_url = self.getUrl();
        result.m_parent = self.getParent();
        result.m_children = self.getChildren();
        result.m_dbOnly = self.isDbOnly();
        result.m_noObjectTable = self.isNoObjectTable();
        return result;
    }

    /**
     * Completes the collected information from this device's configuration: every configured
     * device that the collection went to from here (its route does not lead back to the caller)
     * and that has no entry gets a failed one. When the call crossed the boundary of the network
     * (onlyAttached false), the configuration does not describe the caller's side, and the
     * results stay as they are.
     */
    @Override
    public HashMap<String, DotcomResult> mergeDotcomInfo(RMIContext context, boolean onlyAttached,
                                                         HashMap<String, DotcomResult> results) {
        if (!onlyAttached) {
            return results;
        }
        DotcomConfig config = DotcomConfig.getConfig();
        String selfId = DotcomConfig.selfId();
        for (String id : config.getDeviceIds()) {
            String route = config.getServerNameTowards(id);
            // This device answered for itself, so it is skipped. Entries already present,
            // including failed ones, are never replaced. A null route means there is no way from
            // here toward the device, so no entry is added for it.
            if (!id.equals(selfId) && !results.containsKey(id) && route != null
                && !route.equals(context.getCallerDevice())) {
                DotcomResult missing = new DotcomResult();
                missing.fail(selfId, id, "No answer from " + id + " (configured on " + selfId + ")");
                results.put(id, missing);
            }
        }
        return results;
    }

    /** The values of this device's study table row of the study; null when it has none. */
    @Override
    public MHStudyData getMultiHubStudyData(RMIContext context, String study) throws SQLException {
        String query = "SELECT * FROM " + IMEnvBase.getEnv("STUDYTBL") + " WHERE STYIUID = ?";
        try (PreparedStatement stmt = IMEnv.getDB().prepareStatement(query)) {
            stmt.setString(1, study);
            try (ResultSet rs = stmt.executeQuery()) {
                // Only the first row with the UID is read. Any further rows are ignored.
                if (!rs.next()) {
                    return null;
                }
                HashMap<String, String> values = new HashMap<String, String>();
                ResultSetMetaData meta = rs.getMetaData();
                // JDBC columns start at 1. Keys are column labels, so a repeated label keeps the
                // last value. An SQL NULL becomes a null value.
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    values.put(meta.getColumnLabel(i), rs.getString(i));
                }
                // The result is tagged with this device's ID, so merged answers from several
                // devices stay distinguishable.
                return new MHStudyData(DotcomConfig.selfId(), study, values);
            }
        }
    }

    /** Each device's validation result; an empty one (nothing found) reads "OK". */
    @Override
    public HashMap<String, String> mergeValidateResult(HashMap<String, String> results) {
        // The map is changed in place and the same instance is returned. Null and empty both count
        // as nothing found.
        for (Map.Entry<String, String> entry : results.entrySet()) {
            if (entry.getValue() == null || entry.getValue().isEmpty()) {
                entry.setValue("OK");
            }
        }
        return results;
    }

    /** Queues the forward of the study to the calling device, for the calling user. */
    @Override
    public void forwardStudy(RMIContext context, String study, RmiScriptContext taskContext) {
        String user = context.getUser();
        // The reason is "retrieve" without a user, and "retrieve/u1" for user u1.
        StudyForwarder.forwardStudy(new IMScriptContext(taskContext), study, context.getCallerDevice(),
                                    "retrieve" + (user == null ? "" : "/" + user), false, null);
    }

    /** The fingerprints of the study's objects in the object table, by series and object UID. */
    @Override
    public Vector<RmiObjectFingerprint> getStudyFingerprint(RMIContext context, String study) throws SQLException {
        Vector<RmiObjectFingerprint> result = new Vector<RmiObjectFingerprint>();
        // The ordering by series, then object UID, fixes the list order for the same set of rows.
        String query = "SELECT SOPIUID, SERIUID, ODATE, OTIME FROM Dcobject WHERE STYIUID = ? ORDER BY SERIUID, SOPIUID";
        try (PreparedStatement stmt = IMEnv.getDB().prepareStatement(query)) {
            stmt.setString(1, study);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    result.add(new RmiObjectFingerprint(rs.getString("SOPIUID"), rs.getString("SERIUID"),
                                                        rs.getString("ODATE"), rs.getString("OTIME")));
                }
            }
        }
        // A study without objects gives an empty vector, never null.
        return result;
    }
}
