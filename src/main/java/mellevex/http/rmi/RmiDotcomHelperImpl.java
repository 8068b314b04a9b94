/*
 * Answers the RmiDotcomHelper interface by passing each call on to the device configuration, the
 * Dotcom toolbox, the study store state or the device table. Failures from those helpers are
 * handled in one of three ways. Some are wrapped in a LocalException that carries Helper.toString
 * of the cause. Others go through Helper.defaultCatch and are rethrown unchecked, and
 * getAllRmiPeers turns them into an empty list. The class keeps no fields, so its methods need no
 * call order and share no state.
 */
package mellevex.http.rmi;

import com.calretro.rmisubstitute.LocalException;
import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RmiPeerType;
import com.calretro.rmisubstitute.iface.RmiDotcomHelper;
import com.calretro.rmisubstitute.param.RmiActionType;
import com.calretro.rmisubstitute.param.core.RmiDirection;

import mellevex.dotcom.Dotcom;
import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.HttpSettings;
import mellevex.exception.IMException;
import mellevex.http.IMProxy;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.jsputil.DicomToolbox;
import mellevex.jsputil.DotcomToolbox;
import mellevex.jsputil.StudyToolbox;
import mellevex.util.Helper;
import mellevex.util.StoreState;

import java.net.URL;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class RmiDotcomHelperImpl implements RmiDotcomHelper {


   /**
    * Takes the scheme, host and port from the device's HTTP settings and appends the given path.
    * Any exception, whether from loading the settings or from building the URL, becomes a
    * LocalException that carries the cause's text.
    */
   public URL getUrl(String deviceId, String path) throws LocalException {
        try {
            HttpSettings settings = new HttpSettings(deviceId);
            return IMProxy.createURL(settings.getScheme(), settings.getHost(), settings.getPort(), path);
        } catch (Exception exc) {
            throw new LocalException(Helper.toString(exc));
        }
    }

    @Override
    public String getSelfDeviceID() {
        return DotcomConfig.selfId();
    }

    /**
     * Wraps a configuration IMException in LocalException, so callers see only that type.
     */
    @Override
    public String getParentDeviceID() throws LocalException {
        try {
            return DotcomConfig.selfParent();
        } catch (IMException exc) {
            throw new LocalException(Helper.toString(exc));
        }
    }

    @Override
    public Properties checkPeer(String ipAddress, String typeLetters) throws Throwable {
        return DotcomToolbox.checkIPAddress(ipAddress, typeLetters);
    }

    /**
     * The method declares no checked exception, so an IMException is logged through defaultCatch
     * and rethrown as a RuntimeException. Callers get an unchecked failure rather than a false
     * answer.
     */
    @Override
    public boolean isSelfDbOnly() {
        try {
            return DotcomConfig.selfDevice().isDbOnly();
        } catch (IMException exc) {
            Helper.defaultCatch(exc);
            throw new RuntimeException(exc);
        }
    }

    @Override
    public boolean isParentDbOnly() {
        try {
            return DotcomConfig.isParentDbOnly();
        } catch (IMException exc) {
            Helper.defaultCatch(exc);
            throw new RuntimeException(exc);
        }
    }

    /**
     * Passes false as the second argument of getProxyID; selfAllowed is passed on unchanged as the
     * third.
     */
    @Override
    public String getDeviceTowardOwner(String deviceId, boolean selfAllowed) throws IMException, SQLException {
        return Dotcom.getProxyID(deviceId, false, selfAllowed);
    }

    @Override
    public String getServerNameTowards(String deviceId) throws IMException {
        return DotcomConfig.getConfig().getServerNameTowards(deviceId);
    }

    @Override
    public String selfBackupTarget() throws IMException {
        return null;
    }

    @Override
    public String[] selfChildren() throws IMException {
        return DotcomConfig.selfChildren();
    }

    @Override
    public String getParentIDFromDB() throws SQLException {
        return DotcomToolbox.getParentID();
    }

    @Override
    public boolean amIDBOnly() {
        return DotcomToolbox.amIDBOnly();
    }

    @Override
    public String getBackupTargetFromDB() throws SQLException {
        return null;
    }

    @Override
    public String[] getChildrenFromDB() throws SQLException {
        return DotcomToolbox.getChildren();
    }

    @Override
    public String readSelfID() {
        return DotcomConfig.staticReadSelfID();
    }

    /**
     * Same error handling as isSelfDbOnly: a lookup failure is logged and then rethrown unchecked.
     */
    @Override
    public boolean isSelfObjectless() {
        try {
            return DotcomConfig.selfDevice().isNoObjectTable();
        } catch (IMException exc) {
            Helper.defaultCatch(exc);
            throw new RuntimeException(exc);
        }
    }

    @Override
    public boolean isSameDeviceVersion(String deviceId) throws Exception {
        return DotcomToolbox.isSameDeviceVersion(deviceId);
    }

    @Override
    public Integer getMainVersion(String deviceId) throws Exception {
        return DotcomToolbox.getMainVersion(deviceId);
    }

    @Override
    public Integer getMainVersionSelf() throws Exception {
        return DotcomToolbox.getMainVersionSelf();
    }

    @Override
    public int doUpload(String studyDir, String deviceId, String server, String regID) {
        return DotcomToolbox.doUpload(studyDir, deviceId, server, regID, null);
    }

    @Override
    public String getNextToExtended(RmiPeerType peerType, String studyUID, RmiDirection direction) throws Exception {
        return null;
    }

    @Override
    public Iterable<String> getDevicesHavingStudy(String studyUID) throws Exception {

        // The state must be loaded before getDotcomDevices is read; a load failure propagates to
        // the caller.
        StoreState storeState = new StoreState(studyUID);
        storeState.load();
        // Wraps the returned array as a fixed-size list without copying it.
        return Arrays.asList(storeState.getDotcomDevices(true));
    }

    @Override
    public Properties getHubsFromDB(RMIContext context, String[] studyUIDs) {

        // Only the OHUB property is fetched. Study IDs with no entry in the returned map, or with
        // no OHUB value, are left out of the result instead of being mapped to null.
        Map<String, Properties> studyInfo = StudyToolbox.getStudyProperties(new String[]{"OHUB"}, (IMSession) context.getSession(), studyUIDs);
        // Example: for study IDs A and B, where only A has OHUB value H1, the result holds the
        // single entry A=H1.
        Properties result = new Properties();
        for (String studyID : studyUIDs) {
            if (studyInfo.containsKey(studyID) && studyInfo.get(studyID).getProperty("OHUB") != null) {
                result.setProperty(studyID, studyInfo.get(studyID).getProperty("OHUB"));
            }
        }

        return result;
    }

    /**
     * Unlike the boolean lookups, a configuration failure here is logged and answered with an
     * empty Vector. Callers iterating peers then see none instead of an exception.
     */
    @Override
    public Iterable<String> getAllRmiPeers() {
        try {
            return DotcomConfig.selfDevice().getNeighbors();
        } catch (IMException exc) {
            Helper.defaultCatch(exc);
            return new Vector<String>();
        }
    }

    @Override
    public Iterable<String> getDotcomServers(boolean onlyAttached) throws SQLException {
        // Builds a quoted IN list such as '<child code>','<parent code>' from the CHILD and PARENT
        // device type codes; 32 is only the builder's starting capacity.
        StringBuilder rightTypes = new StringBuilder(32);
        rightTypes.append("'").append(DicomToolbox.DeviceType.CHILD.getCode()).append("','").append(DicomToolbox.DeviceType.PARENT.getCode()).append("'");
        List<String> result = new LinkedList<String>();
        // The statement has no bind parameters: the table name from TARGETTBL and the type codes
        // are both written into the SQL text.
        String query = "SELECT ID FROM " + IMEnvBase.getEnv("TARGETTBL") + " WHERE TYPE IN (" + rightTypes + ")";
        PreparedStatement stmt = IMEnv.getDB().prepareStatement(query);
        ResultSet rs = null;
        try {
            rs = stmt.executeQuery();
            while (rs.next()) {
                String deviceId = rs.getString("ID");
                // Null IDs are skipped, so the list holds only non-null IDs, in the order the
                // result set returns them.
                if (deviceId != null)
                    result.add(deviceId);
            }
        } finally {
            // The finally block closes the result set if it was opened and always closes the
            // statement, even when executeQuery or iteration throws.
            if (rs != null) {
                rs.close();
            }
            stmt.close();
        }
        return result;
    }

    @Override
    public HashMap<String, HashSet<RmiActionType>> getListActions(String listUser, String listName) {
        return null;
    }
}
