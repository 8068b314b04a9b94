package mellevex.util;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Tells whether a study is obsolete: its worklist row has a negative MAINST, i.e. it was
 * superseded by its proposed study (PSTYIUID). A study without a worklist row is not obsolete.
 */
public class ObsolescenceInfo {

    public static boolean isStudyObsolete(String study) throws SQLException {
        try (PreparedStatement ps = IMEnv.getDB().prepareStatement(
                "select MAINST from " + IMEnvBase.getEnv("STUDYTBL") + " where STYIUID=?")) {
            ps.setString(1, study);
            try (ResultSet rs = ps.executeQuery()) {
                // False when the study has no row. A null MAINST reads as 0 through getInt, so it
                // also counts as not obsolete.
                return rs.next() && rs.getInt("MAINST") < 0;
            }
        }
    }
}
