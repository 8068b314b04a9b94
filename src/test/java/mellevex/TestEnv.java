package mellevex;

import mellevex.imsession.IMEnv;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The settings of the tests, as the pom gives them to a started device: the configuration of
 * conf/A, and a new temporary folder for the database, studies, logs and the task queue. They
 * are set once per test JVM, before any class reads them: call init() first.
 */
public final class TestEnv {
    public static final File HOME;

    static {
        try {
            // Each test JVM gets a fresh folder, so a run never sees the database, queue or logs
            // of an earlier run.
            HOME = Files.createTempDirectory("mellevex-test").toFile();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        String conf = new File("conf/A").getAbsolutePath();
        set("CONF", conf);
        set("DB_URL", "jdbc:h2:" + HOME + "/db;AUTO_SERVER=TRUE");
        set("DATA_HOME", HOME + "/data");
        set("TASK_QUEUE", HOME + "/tasks.queue");
        set("LOG_HOME", HOME + "/log");
        set("LOGIN_TMP", HOME + "/tmp");
        set("CASES_HOME", new File("stubs").getAbsolutePath());
        set("QR_HOME", new File("stubs").getAbsolutePath());
        set("ARCHIVE_HOME", "mellevex/archive");
        set("PRIOR_HOME", "mellevex/prior");
        set("PRIOR_VAR", conf);
        set("PRIOR_ORDER_CFG", conf + "/priororder.cfg");
        set("STUDYTBL", "Dcstudy");
        set("ARCHIVETBL", "Dcarchive");
        set("ACCESSTBL", "Dcaccess");
        set("TARGETTBL", "Dctarget");
        set("DEVSERVTBL", "Dcdevserv");
        set("LOG_FACILITY", "mellevex");
        set("LOG_OPER_FACILITY", "operations");
        set("JETTY_PORT", "8080");
        set("JETTY_PORT_SECURE", "8443");
    }

    private static void set(String name, String value) {
        // A -D option on the command line wins over these defaults, which is how the child device
        // of DeviceCallsTest gets its own database and folders.
        if (System.getProperty(name) == null) {
            System.setProperty(name, value);
        }
    }

    private TestEnv() {
    }

    /** Sets the settings (once). */
    public static void init() {
    }

    /** The prepared statements of the database connection that are not closed. */
    static final AtomicInteger OPEN = new AtomicInteger();

    /**
     * How many prepared statements of the database connection are open; the first call has the
     * connection count them from then on.
     */
    public static synchronized int openStatements() throws Exception {
        Connection db = IMEnv.getDB();
        // The connection is wrapped only once; otherwise each later call would wrap the proxy
        // again.
        if (!Proxy.isProxyClass(db.getClass())) {
            // Replaces IMEnv's static m_db with the counting proxy, so the count starts with the
            // first call.
            Field f = IMEnv.class.getDeclaredField("m_db");
            f.setAccessible(true);
            f.set(null, counting(Connection.class, db));
        }
        return OPEN.get();
    }

    private static Object counting(Class<?> type, Object target) {
        return Proxy.newProxyInstance(TestEnv.class.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
            // Checked before the close runs, so closing an already closed statement again does not
            // count twice.
            if (type == PreparedStatement.class && m.getName().equals("close") && !((Statement) target).isClosed()) {
                OPEN.decrementAndGet();
            }
            Object r;
            try {
                r = m.invoke(target, a);
            } catch (InvocationTargetException e) {
                // Callers see the JDBC exception itself, not the reflection wrapper.
                throw e.getCause();
            }
            // Only results that are PreparedStatements are counted and wrapped; a plain Statement,
            // as from createStatement, is not.
            if (type == Connection.class && r instanceof PreparedStatement) {
                OPEN.incrementAndGet();
                return counting(PreparedStatement.class, r);
            }
            return r;
        });
    }

    /** Runs SQL statements on the test database. */
    public static void sql(String... statements) throws SQLException {
        // The statements run in order; the first failure stops the rest.
        try (Statement st = IMEnv.getDB().createStatement()) {
            for (String s : statements) {
                st.execute(s);
            }
        }
    }
}
