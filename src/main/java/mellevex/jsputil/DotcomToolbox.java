package mellevex.jsputil;

import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomDevice;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * The devices this one talks to, as the TARGETTBL table lists them (ID, TYPE: one letter as in
 * DicomToolbox.DeviceType, IPADDR, VERSION), and the upload of studies to them.
 */
public class DotcomToolbox {
    /** The main version of this server, compared with the VERSION of the devices in TARGETTBL. */
    public static final int MAIN_VERSION = 1;

    /**
     * The device at an address, if its TYPE is one of the letters: Properties with its ID and
     * TYPE; null when there is none.
     */
    public static Properties checkIPAddress(String ipAddress, String typeLetters) throws SQLException {
        String query = "SELECT ID, TYPE FROM " + IMEnvBase.getEnv("TARGETTBL") + " WHERE IPADDR = ?";
        try (PreparedStatement stmt = IMEnv.getDB().prepareStatement(query)) {
            stmt.setString(1, ipAddress);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    String type = rs.getString("TYPE");
                    // Only one-letter TYPE values count, and contains tests that letter against
                    // the allowed set; for example, "CP" accepts children and parents. The first
                    // matching row wins, and rows of other types at the same address are skipped.
                    if (type != null && type.length() == 1 && typeLetters.contains(type)) {
                        Properties peer = new Properties();
                        peer.setProperty("ID", rs.getString("ID"));
                        peer.setProperty("TYPE", type);
                        return peer;
                    }
                }
            }
        }
        return null;
    }

    /** The parent listed in the table; null when none is. */
    public static String getParentID() throws SQLException {
        String[] parents = getIDs(DicomToolbox.DeviceType.PARENT);
        // With several parents the lowest ID wins, because getIDs orders by ID.
        return parents.length == 0 ? null : parents[0];
    }

    /** The children listed in the table. */
    public static String[] getChildren() throws SQLException {
        return getIDs(DicomToolbox.DeviceType.CHILD);
    }

    private static String[] getIDs(DicomToolbox.DeviceType type) throws SQLException {
        List<String> ids = new ArrayList<String>();
        String query = "SELECT ID FROM " + IMEnvBase.getEnv("TARGETTBL") + " WHERE TYPE = ? ORDER BY ID";
        try (PreparedStatement stmt = IMEnv.getDB().prepareStatement(query)) {
            stmt.setString(1, type.getCode());
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    ids.add(rs.getString("ID"));
                }
            }
        }
        return ids.toArray(new String[ids.size()]);
    }

    /** Whether the configuration describes this device as DB-only; false when it does not describe it. */
    public static boolean amIDBOnly() {
        DotcomDevice self = DotcomConfig.getConfig().getDevice(DotcomConfig.selfId());
        // A device missing from the configuration counts as not DB-only.
        return self != null && self.isDbOnly();
    }

    /** The VERSION of the device in the table; null when it is not listed or has none. */
    public static Integer getMainVersion(String deviceId) throws SQLException {
        String query = "SELECT VERSION FROM " + IMEnvBase.getEnv("TARGETTBL") + " WHERE ID = ?";
        try (PreparedStatement stmt = IMEnv.getDB().prepareStatement(query)) {
            stmt.setString(1, deviceId);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    int version = rs.getInt("VERSION");
                    // getInt gives 0 for SQL NULL, so wasNull is what tells a missing VERSION
                    // apart from 0.
                    return rs.wasNull() ? null : version;
                }
            }
        }
        return null;
    }

    public static Integer getMainVersionSelf() {
        return MAIN_VERSION;
    }

    public static boolean isSameDeviceVersion(String deviceId) throws SQLException {
        // Compared with equals against a possibly null Integer, so an unlisted device or one
        // without a VERSION never has the same version.
        return getMainVersionSelf().equals(getMainVersion(deviceId));
    }

    /**
     * Uploads a study folder to a device's server with $CASES_HOME/upload.sh (study folder,
     * device, server, user and the option, if any) and returns its exit code; -1 when it could
     * not be run.
     */
    public static int doUpload(String studyDir, String deviceId, String server, String regID, String option) {
        List<String> cmd = new ArrayList<String>(Arrays.asList(IMEnvBase.getEnv("CASES_HOME") + "/upload.sh",
                                                                studyDir, deviceId, server, regID));
        // The option goes last and is left out when null.
        if (option != null) {
            cmd.add(option);
        }
        try {
            // waitFor blocks until the script ends.
            return Helper.runCommand(cmd.toArray(new String[cmd.size()]), null).waitFor();
        } catch (IOException | InterruptedException e) {
            Helper.defaultCatch(e);
            // Both failure kinds are logged and end in -1.
            return -1;
        }
    }
}
