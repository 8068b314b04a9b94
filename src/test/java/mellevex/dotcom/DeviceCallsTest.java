/*
 * Runs two devices that call each other over HTTP: this JVM serves the call servlet itself, and
 * startDevices launches this class's main in a child JVM with its own configuration directory,
 * database, data home and task queue. Both get a dotcom.cfg naming the two ports, and this JVM's
 * Dctarget table is swapped for a single R2 row. The tests share the running server, the child
 * process and the saved CONF property. They must run in name order, because z_peerStopped kills
 * the child and every earlier test needs it alive. stopDevices restores the table and the
 * property.
 */
package mellevex.dotcom;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RMIException;
import com.calretro.rmisubstitute.RMILoopException;
import com.calretro.rmisubstitute.RMISubstituteCore;
import com.calretro.rmisubstitute.RmiSubstituteStub;
import com.calretro.rmisubstitute.call.ArchiveGetCall;
import com.calretro.rmisubstitute.call.datacollector.DotcomConfigCollector;
import com.calretro.rmisubstitute.call.datacollector.ListActionsCollector;
import com.calretro.rmisubstitute.call.datacollector.MultiHubStudyDataCollector;
import com.calretro.rmisubstitute.call.datacollector.ValidateCollector;
import com.calretro.rmisubstitute.call.singlestudy.Forward2ParentCall;
import com.calretro.rmisubstitute.iface.RmiDotcomHelper;
import com.calretro.rmisubstitute.param.dotcom.DotcomResult;
import com.calretro.rmisubstitute.param.multihub.MHStudyData;

import mellevex.TestEnv;
import mellevex.archive.ArchiveRetrieve;
import mellevex.exception.IMException;
import mellevex.http.RMISubstitute;
import mellevex.imsession.IMSession;
import mellevex.jsputil.PriorToolbox;
import mellevex.taskd.IMScriptContext;
import mellevex.util.Helper;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;

import static org.junit.Assert.*;

/**
 * Calls between two devices: R1 is this JVM (DB-only, a copy of conf/A with its own dotcom.cfg),
 * R2 its child, a second JVM running main() with its own settings and database.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DeviceCallsTest {
    static {
        // Static initializers run in textual order, so this runs before B and B_DB below are built
        // from TestEnv.HOME.
        TestEnv.init();
    }

    private static final String S1 = "rmi-s1";
    private static final RMIContext CTX = new RMIContext(null, null, "demo", null);
    /**
     * Home of device R2, holding its dotcom.cfg, data tree, tasks.queue and stderr.log.
     */
    private static final File B = new File(TestEnv.HOME, "rmiB");
    /**
     * AUTO_SERVER=TRUE is the H2 mode that lets this JVM open the database through sqlB while the
     * child JVM holds it.
     */
    private static final String B_DB = "jdbc:h2:" + B + "/db;AUTO_SERVER=TRUE";
    /**
     * The CONF value in force before startDevices, put back by stopDevices.
     */
    private static String s_conf;
    private static Server s_server;
    private static Process s_child;

    /** Device R2: serves the call servlet on a free port, prints the port, stops when its input closes. */
    public static void main(String[] args) throws Exception {
        // In the child, the arguments are the SQL statements for R2's own database: R1's Dctarget
        // row and the study S1.
        TestEnv.sql(args);
        // The parent reads exactly this first stdout line to learn R2's port.
        System.out.println(port(serve()));
        // Blocks while stdin stays open and discards whatever arrives; the pipe reaches end of
        // stream when the parent closes it or exits.
        while (System.in.read() != -1) {
        }
        // Ends the child JVM even though the Jetty server it started is still running.
        System.exit(0);
    }

    private static Server serve() throws Exception {
        // Port 0 lets the operating system pick a free port, and the server listens on loopback
        // only.
        Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
        ServletContextHandler handler = new ServletContextHandler();
        handler.addServlet(RMISubstitute.class, "/rmi");
        server.setHandler(handler);
        server.start();
        return server;
    }

    private static int port(Server server) {
        // Gives the real bound port, so it is only valid after start(); the cast holds because
        // this Server constructor creates a ServerConnector.
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    /** R2b: a second name of R2, used to reach it twice. */
    private static void writeConfig(File dir, String self, int portB) throws Exception {
        // Both devices get the same text except self, and R1's URL needs s_server to be running
        // already. For example, with this JVM on port 40001 and R2 on 40002, self=R2 yields R1.url
        // on 40001, R1.dbonly=true, R2.url on 40002 with parent R1, and R2b.url again on 40002.
        Helper.writeTextFile(dir + "/dotcom.cfg", "self=" + self + "\nR1.url=http://127.0.0.1:" + port(s_server)
            + "\nR1.dbonly=true\nR2.url=http://127.0.0.1:" + portB + "\nR2.parent=R1\nR2b.url=http://127.0.0.1:" + portB);
    }

    @BeforeClass
    public static void startDevices() throws Exception {
        // Started first, because writeConfig puts this server's port into both files.
        s_server = serve();
        // R1 works on a copy of conf/A, so the dotcom.cfg written into it never touches conf/A;
        // REPLACE_EXISTING lets a rerun overwrite the earlier copy.
        File confA = new File(TestEnv.HOME, "rmiA");
        confA.mkdirs();
        for (File f : new File("conf/A").listFiles()) {
            Files.copy(f.toPath(), new File(confA, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // The full table is saved in RMI_SAVED first, so stopDevices can restore it; afterwards R1
        // knows only R2, as type C at loopback.
        TestEnv.sql("CREATE TABLE RMI_SAVED AS SELECT * FROM Dctarget", "DELETE FROM Dctarget",
                    "INSERT INTO Dctarget (ID, TYPE, IPADDR, VERSION) VALUES ('R2', 'C', '127.0.0.1', 1)");
        // R1 holds the study S1 by its owner R2; R2 lists R1 in its store state, which it must not ask.
        Helper.writeTextFile(TestEnv.HOME + "/data/" + S1 + "/.info/storestate.rec", "OwnerDevice=R2\n");
        Helper.writeTextFile(B + "/data/" + S1 + "/.info/storestate.rec", "OwnerDevice=R1\n");
        // The child reuses this JVM's java binary and class path, and the system properties point
        // its configuration, database, data and queue at B. The two trailing statements give R2
        // its row for R1 and study S1 with PNAME 'on B', which b_multiHubStudyData reads back.
        ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
            "-cp", System.getProperty("java.class.path"), "-DCONF=" + B, "-DDB_URL=" + B_DB, "-DDATA_HOME=" + B + "/data",
            "-DTASK_QUEUE=" + B + "/tasks.queue", DeviceCallsTest.class.getName(),
            "INSERT INTO Dctarget (ID, TYPE, IPADDR, VERSION) VALUES ('R1', 'P', '127.0.0.1', 1)",
            "INSERT INTO Dcstudy (STYIUID, PNAME) VALUES ('" + S1 + "', 'on B')");
        // stderr goes to a file for diagnosis, while stdout stays a pipe for the port line and
        // stdin a pipe that keeps the child's read loop waiting.
        s_child = pb.redirectError(new File(B, "stderr.log")).start();
        // Blocks until the child prints its port, and yields null if the child ends first.
        String portB = new BufferedReader(new InputStreamReader(s_child.getInputStream())).readLine();
        assertNotNull("device R2 did not start, see " + B + "/stderr.log", portB);
        // Written only once R2's port is known; R2 and R1 get the same ports and differ only in
        // self.
        writeConfig(B, "R2", Integer.parseInt(portB));
        writeConfig(confA, "R1", Integer.parseInt(portB));
        // From here on this JVM reads its configuration from the copy holding R1's dotcom.cfg.
        s_conf = System.getProperty("CONF");
        System.setProperty("CONF", confA.getPath());
    }

    @AfterClass
    public static void stopDevices() throws Exception {
        System.setProperty("CONF", s_conf);
        // Puts back the Dctarget rows saved in startDevices and drops the copy.
        TestEnv.sql("DELETE FROM Dctarget", "INSERT INTO Dctarget SELECT * FROM RMI_SAVED", "DROP TABLE RMI_SAVED");
        s_server.stop();
        s_child.destroy();
    }

    private static void sqlB(String statement) throws Exception {
        // Opens R2's database from this JVM as user sa with an empty password, which AUTO_SERVER
        // allows alongside the child's own connection.
        try (Connection db = DriverManager.getConnection(B_DB, "sa", "")) {
            db.createStatement().execute(statement);
        }
    }

    @Test
    public void a_dotcomConfigCollector() throws Exception {
        // The result has one entry per device name, and the checks match dotcom.cfg: R2's parent
        // is R1, and R1 is DB-only.
        HashMap<String, DotcomResult> res = RMISubstituteCore.invokeThere(CTX, "R1", new DotcomConfigCollector());
        assertEquals(new TreeSet<String>(Arrays.asList("R1", "R2")), res.keySet());
        assertFalse(res.get("R2").m_failed);
        assertEquals("R1", res.get("R2").m_parent);
        assertTrue(res.get("R1").m_dbOnly);
        // R2 no longer lists this address: refused.
        sqlB("UPDATE Dctarget SET IPADDR = '10.0.0.9'");
        try {
            RMISubstituteCore.invokeThere(CTX, "R2", new DotcomConfigCollector());
            fail();
        } catch (RMIException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("refused"));
        } finally {
            // Restoring the address in finally keeps R2 accepting this JVM for the later tests,
            // even when the assertion fails.
            sqlB("UPDATE Dctarget SET IPADDR = '127.0.0.1'");
        }
    }

    @Test
    public void b_multiHubStudyData() throws Exception {
        // R1 is DB-only: the data of the devices its store state lists, none of its own.
        HashMap<String, MHStudyData> res = new MultiHubStudyDataCollector(S1).run(CTX);
        // PNAME 'on B' exists only in R2's database, from the child's start arguments, so this
        // value crossed over from R2.
        assertEquals(Collections.singleton("R2"), res.keySet());
        assertEquals("on B", res.get("R2").m_values.get("PNAME"));
        // R2 is not: only its own.
        res = RMISubstituteCore.invokeThere(CTX, "R2", new MultiHubStudyDataCollector(S1));
        assertEquals(Collections.singleton("R2"), res.keySet());
    }

    @Test
    public void c_validateAndListActions() throws Exception {
        HashMap<String, String> res = RMISubstituteCore.invokeThere(CTX, "R1", new ValidateCollector());
        // The TreeMap sorts the keys, so the string comparison does not depend on HashMap order.
        assertEquals("{R1=OK, R2=OK}", new TreeMap<String, String>(res).toString());
        // Only children are asked: R2 does not ask its parent.
        assertEquals("{R2=OK}", RMISubstituteCore.invokeThere(CTX, "R2", new ValidateCollector()).toString());
        // ListActionsCollector for user demo with "l" finds no actions on either device.
        assertTrue(RMISubstituteCore.invokeThere(CTX, "R1", new ListActionsCollector("demo", "l")).isEmpty());
    }

    @Test
    public void d_routingAndLoop() throws Exception {
        // Passing a device name restricts the collector to that device alone.
        assertEquals(Collections.singleton("R2"), new DotcomConfigCollector().run(CTX, "R2").keySet());
        Properties p = new Properties();
        // The tree is A at the root (it has a url and no parent), with children B and X; C and D
        // are children of B, and E is a child of D.
        p.load(new StringReader("self=B\nB.parent=A\nC.parent=B\nD.parent=B\nE.parent=D\nX.parent=A\nA.url=u"));
        DotcomConfig b = new DotcomConfig(p);
        // Seen from B, a child is reached directly, E through its ancestor D, and X or any unknown
        // name through the parent A. B's neighbors are its parent and its two children.
        assertEquals("C", b.getServerNameTowards("C"));
        assertEquals("D", b.getServerNameTowards("E"));
        assertEquals("A", b.getServerNameTowards("X"));
        assertEquals("A", b.getServerNameTowards("unknown"));
        assertEquals("[A, C, D]", new TreeSet<String>(b.getDevice("B").getNeighbors()).toString());
        // From root A there is no parent to fall back on, so an unknown name yields null, while E
        // is reached through B.
        p.setProperty("self", "A");
        assertNull(new DotcomConfig(p).getServerNameTowards("unknown"));
        assertEquals("B", new DotcomConfig(p).getServerNameTowards("E"));
        // R2 listed twice (also as R2b): reached twice.
        TestEnv.sql("INSERT INTO Dctarget (ID, TYPE, IPADDR, VERSION) VALUES ('R2b', 'C', '127.0.0.1', 1)");
        try {
            RMISubstituteCore.invokeThere(CTX, "R1", new DotcomConfigCollector());
            fail();
        } catch (RMILoopException e) {
            assertTrue(e.getMessage().contains("R2"));
        } finally {
            TestEnv.sql("DELETE FROM Dctarget WHERE ID = 'R2b'");
        }
    }

    @Test
    public void e_staticMethodCalls() throws Exception {
        // Calls the static method rmiScheduleUnAge by name on R2, with the arguments sent along.
        assertEquals(Boolean.TRUE, RMISubstitute.invokeThere(CTX, "R2", PriorToolbox.class, "rmiScheduleUnAge",
                                                             new Object[] {new IMScriptContext(), S1}));
        Properties studies = new Properties();
        // Study rmi-s3 is asked from location @R2.
        studies.setProperty("rmi-s3", "@R2");
        assertNull(RMISubstituteCore.invokeThere(CTX, "R2", new ArchiveGetCall(new IMScriptContext().toRmiSC(), studies, null, false)));
        assertTrue(RMISubstituteCore.invokeThere(CTX, "R2", new Forward2ParentCall(S1, new IMScriptContext().toRmiSC())).m_succeeded);
        // Each of the three remote calls above leaves a task in R2's own queue file, and the
        // checks below look for them there.
        String queue = new String(Files.readAllBytes(new File(B, "tasks.queue").toPath()));
        assertTrue(queue, queue.contains("UnAgeStudy -s \"" + S1 + "\" -d \"R1\""));
        assertTrue(queue, queue.contains("ARCHIVE_GET_STUDY"));
        assertTrue(queue, queue.contains("Forward -s \"" + S1 + "\" -d \"R1\" -r \"retrieve/demo\""));
        try {
            // The IMException thrown on R2 arrives here with the study UID still in its message.
            RMISubstitute.invokeThere(CTX, "R2", ArchiveRetrieve.class, "rmiGetFromOwner", new Object[] {"rmi-none"});
            fail();
        } catch (IMException e) {
            assertTrue(e.getMessage().contains("rmi-none"));
        }
    }

    @Test
    public void f_mergeDotcomInfo() throws Exception {
        // One map collects all three calls, so the first two are shown to add nothing before the
        // third adds R2.
        HashMap<String, DotcomResult> res = new HashMap<String, DotcomResult>();
        // A context whose second argument is "R2", together with true, adds no entry.
        RmiSubstituteStub.getPhonebook().mergeDotcomInfo(new RMIContext(null, "R2", null, null), true, res);
        assertTrue(res.isEmpty());
        RmiSubstituteStub.getPhonebook().mergeDotcomInfo(CTX, false, res);
        assertTrue(res.isEmpty());
        RmiSubstituteStub.getPhonebook().mergeDotcomInfo(CTX, true, res);
        // Only CTX together with true yields an R2 entry, marked failed and reported by R1.
        assertTrue(res.get("R2").m_failed);
        assertEquals("R1", res.get("R2").m_reportedBy);
    }

    @Test
    public void g_helperAnswers() throws Throwable {
        RmiDotcomHelper h = RmiSubstituteStub.getDotcomHelper();
        // Comparing the open statement count before and after shows that getDotcomServers closes
        // what it opens.
        int open = TestEnv.openStatements();
        assertEquals("[R2]", h.getDotcomServers(true).toString());
        assertEquals(open, TestEnv.openStatements());
        assertEquals("C", h.checkPeer("127.0.0.1", "CP").getProperty("TYPE"));
        assertNull(h.checkPeer("127.0.0.1", "P"));
        assertEquals(Arrays.asList("R2"), h.getDevicesHavingStudy(S1));
        // The VERSION 1 inserted for R2 in startDevices; an unknown device such as R9 yields null.
        assertEquals(Integer.valueOf(1), h.getMainVersion("R2"));
        assertTrue(h.isSameDeviceVersion("R2"));
        assertNull(h.getMainVersion("R9"));
        // MERGE keeps reruns from failing on duplicate keys. rmi-s5 has a null OHUB and rmi-none
        // has no row, so both are left out of the map below.
        TestEnv.sql("MERGE INTO Dcstudy (STYIUID, OHUB) VALUES ('rmi-s2', 'R2'), ('rmi-s5', NULL)");
        assertEquals("{rmi-s2=R2}", h.getHubsFromDB(CTX, new String[] {"rmi-s2", "rmi-s5", "rmi-none"}).toString());
    }

    /** R1 is DB-only: a study deleted here is asked from its owner R2. */
    @Test
    public void h_getFromOwnerOnDbOnly() throws Exception {
        // Study rmi-s4 is asked from location @R1.
        Properties studies = new Properties();
        studies.setProperty("rmi-s4", "@R1");
        // R1's database marks rmi-s4 deleted, and its store state says R2 owns it; on R2 the study
        // is owned and processed.
        TestEnv.sql("MERGE INTO Dcstudy (STYIUID, Dcstudy_D) VALUES ('rmi-s4', 'yes')");
        String rec = "/data/rmi-s4/.info/storestate.rec";
        Helper.writeTextFile(TestEnv.HOME + rec, "OwnerDevice=R2\nProcessMode=Deleted\nStageState=Staged\n");
        Helper.writeTextFile(B + rec, "StudyOwner=yes\nProcessMode=Process\n");
        // null from getStudies; afterwards R2 has queued SYNCHRONIZE_STUDY and R1's store state
        // has turned to Process.
        assertNull(new ArchiveRetrieve(new IMSession("demo", "A"), null, null, true).getStudies(studies));
        String queue = new String(Files.readAllBytes(new File(B, "tasks.queue").toPath()));
        assertTrue(queue, queue.contains("SYNCHRONIZE_STUDY"));
        assertTrue(new String(Files.readAllBytes(new File(TestEnv.HOME + rec).toPath())).contains("ProcessMode=Process"));
        File reindexLog = new File(TestEnv.HOME, "log/reindex.log");
        // The reindex runs apart from this thread, so the log is polled up to 100 times every 100
        // ms, about 10 seconds in all.
        for (int i = 0; i < 100 && !(reindexLog.exists() && new String(Files.readAllBytes(reindexLog.toPath())).contains("-m rmi-s4")); i++) {
            Thread.sleep(100);
        }
        assertTrue(new String(Files.readAllBytes(reindexLog.toPath())).contains("-b -m rmi-s4"));
        // The owner's copy is deleted too: Deleted comes back here.
        Helper.writeTextFile(TestEnv.HOME + rec, "OwnerDevice=R2\nProcessMode=Deleted\nStageState=Staged\n");
        Helper.writeTextFile(B + rec, "StudyOwner=yes\nProcessMode=Deleted\n");
        // With the owner's copy also deleted, getStudies returns non-null and R1's record stays
        // Deleted.
        assertNotNull(new ArchiveRetrieve(new IMSession("demo", "A"), null, null, true).getStudies(studies));
        assertTrue(new String(Files.readAllBytes(new File(TestEnv.HOME + rec).toPath())).contains("ProcessMode=Deleted"));
    }

    @Test
    public void z_peerStopped() throws Exception {
        // Named z_ so NAME_ASCENDING runs it last. waitFor makes sure R2's port is closed before
        // the calls below.
        s_child.destroy();
        s_child.waitFor();
        // A stopped child shows up as a failed entry for R2 in the result, not as an exception,
        // while R1 answers normally.
        HashMap<String, DotcomResult> res = RMISubstituteCore.invokeThere(CTX, "R1", new DotcomConfigCollector());
        assertTrue(res.get("R2").m_failed);
        assertFalse(res.get("R1").m_failed);
        assertTrue(new ListActionsCollector("demo", "l").run(CTX).isEmpty());
        try {
            // Run locally, ValidateCollector lets the connection failure escape as
            // ConnectException, and the empty catch is the expected outcome.
            new ValidateCollector().run(CTX);
            fail();
        } catch (ConnectException e) {
        }
    }
}
