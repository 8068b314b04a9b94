package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.jsputil.DotcomToolbox;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Routes in the device network.
 */
public class Dotcom {

    /**
     * The neighbour through which a device is reached.
     * @param fromDB take the neighbours from TARGETTBL instead of the configuration: the device
     *               itself when it is listed there, else the parent listed there
     * @param selfAllowed for this device's own id, answer it; otherwise there is no route
     * @throws IMException when there is no route
     */
    public static String getProxyID(String deviceId, boolean fromDB, boolean selfAllowed)
        throws IMException, SQLException {
        String proxy;
        // This device's own id is settled before any lookup, so selfAllowed holds with fromDB as
        // well.
        if (deviceId != null && deviceId.equals(DotcomConfig.selfId())) {
            proxy = selfAllowed ? deviceId : null;
        }
        else if (fromDB) {
            // A device listed in TARGETTBL is reached directly; any other device is reached
            // through the parent.
            proxy = isInTargetTable(deviceId) ? deviceId : DotcomToolbox.getParentID();
        }
        else {
            proxy = DotcomConfig.getConfig().getServerNameTowards(deviceId);
        }
        // Null here when self is not allowed, or when the lookup found no neighbour.
        if (proxy == null) {
            throw new IMException("EXCEPTION_COULD_NOT_DET_ROUTE_TWD", new String[]{deviceId});
        }
        return proxy;
    }

    private static boolean isInTargetTable(String deviceId) throws SQLException {
        // The table name comes from the environment; only the id is bound as a parameter.
        String query = "SELECT ID FROM " + IMEnvBase.getEnv("TARGETTBL") + " WHERE ID = ?";
        try (PreparedStatement stmt = IMEnv.getDB().prepareStatement(query)) {
            stmt.setString(1, deviceId);
            try (ResultSet rs = stmt.executeQuery()) {
                // True when at least one row has the id.
                return rs.next();
            }
        }
    }
}
