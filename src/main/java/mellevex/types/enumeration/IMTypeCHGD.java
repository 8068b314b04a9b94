package mellevex.types.enumeration;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imtables.IMBaseFieldManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The changed flag of a study (field CHGD): "yes" when the study was changed after it was first
 * stored.
 */
public class IMTypeCHGD {

    /** True when the study's row has the changed flag "yes". */
    public static boolean isIndicatedAsChanged(String study) throws SQLException {
        // Column names come from the field codes; the table comes from setting STUDYTBL.
        String sql = "select " + IMBaseFieldManager.staticGetDbName("CHGD") + " from "
            + IMEnvBase.getEnv("STUDYTBL") + " where " + IMBaseFieldManager.staticGetDbName("SYUI") + "=?";
        try (PreparedStatement ps = IMEnv.getDB().prepareStatement(sql)) {
            ps.setString(1, study);
            try (ResultSet rs = ps.executeQuery()) {
                // False when the study has no row, when the value is null, or when it is anything
                // but exactly "yes".
                return rs.next() && "yes".equals(rs.getString(1));
            }
        }
    }
}
