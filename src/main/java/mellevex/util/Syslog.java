/*
 * Writes timestamped lines, each tagged with the ident and numeric level, to <facility>.log under
 * LOG_HOME. It falls back to stderr when that setting is unset or the file cannot be written. One
 * shared instance serves debugLog at level 7 and is exposed within the package by debugLogger.
 */
package mellevex.util;

import mellevex.imsession.IMEnvBase;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stands in for the system log: appends lines to <LOG_HOME>/<facility>.log, or to stderr when
 * LOG_HOME is unset.
 */
public class Syslog {
    private static final Syslog DEBUG_LOG = new Syslog("mellevex", 0, "debug");

    private final String m_ident;
    private final String m_facility;

    public Syslog(String ident, int option, String facility) {
        m_ident = ident;
        // A null facility sends the lines to user.log.
        m_facility = facility == null ? "user" : facility;
    }

    public void syslog(int level, String message) {
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + m_ident
            + "[" + level + "]: " + message;
        String home = IMEnvBase.getEnv("LOG_HOME");
        if (home == null) {
            System.err.println(line);
            return;
        }
        // Locks on the class so that lines from every instance in this JVM are appended one at a
        // time. The folder is made on demand, and the file is opened in append mode, so earlier
        // lines are kept.
        synchronized (Syslog.class) {
            new File(home).mkdirs();
            try (FileWriter out = new FileWriter(new File(home, m_facility + ".log"), true)) {
                out.write(line + "\n");
            } catch (IOException e) {
                System.err.println(line);
            }
        }
    }

    public static void debugLog(String where, String message) {
        DEBUG_LOG.syslog(7, where + ": " + message);
    }

    static Syslog debugLogger() {
        return DEBUG_LOG;
    }
}
