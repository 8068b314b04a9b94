package mellevex.imsession;

import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Server environment: the database connection, configuration files and the debug log.
 */
public class IMEnv extends IMEnvBase {

    /** The GUI configuration file (key=value lines). */
    public static final String GUI_CONF = getEnv("CONF") + "/gui.cfg";

    private static Connection m_db;
    private static String m_dbUrl;

    /**
     * The one connection to the database named by DB_URL. The first connection runs schema.sql,
     * which creates what is missing.
     */
    public static synchronized Connection getDB() throws SQLException {
        String url = getEnv("DB_URL");
        // Reconnects when there is no connection, it is closed, or DB_URL changed. DB_URL must be
        // set, or url.equals throws.
        if (m_db == null || m_db.isClosed() || !url.equals(m_dbUrl)) {
            m_db = DriverManager.getConnection(url, "sa", "");
            m_dbUrl = url;
            // The script runs on every new connection, reconnects included, so it must be safe to
            // run again.
            m_db.createStatement().execute("RUNSCRIPT FROM 'classpath:/schema.sql'");
        }
        return m_db;
    }

    public static void debugLog(String message) {
        Helper.DEBUG(message);
    }

    /**
     * A value of a key=value configuration file; the default when the file or key is missing.
     */
    public static String getConfigProperty(String file, String key, String def) {
        Properties props = IMProperties.readFile(file);
        // A null from readFile counts as a missing file and gives the default.
        return props == null ? def : props.getProperty(key, def);
    }
}
