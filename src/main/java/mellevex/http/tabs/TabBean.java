package mellevex.http.tabs;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * What the tabs of the pages share: whether there is an archive to search, and the page style.
 */
public class TabBean {

    /**
     * True when this device has an archive table to search: setting ARCHIVETBL names a table
     * that exists.
     */
    public static boolean hasArchive() {
        String table = IMEnvBase.getEnv("ARCHIVETBL");
        // An unset or empty setting means no archive, without touching the database.
        if (table == null || table.isEmpty()) {
            return false;
        }
        try (Statement st = IMEnv.getDB().createStatement()) {
            // With "where 1=0" the query returns no rows; it only proves the table exists and can
            // be read. Any SQLException, including a missing table, means no archive.
            st.executeQuery("select 1 from " + table + " where 1=0").close();
            return true;
        } catch (SQLException e) {
            return false;
        }
    }

    /** Prints the pages' style sheet, a STYLE element, to the session's page. */
    public static void writeStyleOnly(IMSession is) throws IOException {
        is.out.println("<STYLE type=\"text/css\">");
        is.out.println("body { font-family: sans-serif; font-size: 10pt; }");
        is.out.println("table { border-collapse: collapse; }");
        is.out.println("th { background: #d0d8e0; }");
        is.out.println("</STYLE>");
    }
}
