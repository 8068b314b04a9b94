/*
 * Tests PriorToolbox on patients ST7, ST8 and ST9, set up in data with a current study, local,
 * obsolete, archived and QR-only priors, and one QR device offering ARtv. Retrieve and
 * auto-retrieve results are read back from the task queue lines tagged with each context's parent
 * task id. Each retrieve test uses fresh contexts so earlier tasks do not count. Reference
 * counters are read back after the auto-retrieve starts. The sort and field list parameters are
 * read through sessions whose request is a proxy over a parameter map.
 */
package mellevex.jsputil;

import mellevex.TestEnv;
import mellevex.actions.DcAction;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.taskd.IMScriptContext;
import mellevex.util.ReferenceCounter;
import mellevex.util.StoreState;
import org.junit.BeforeClass;
import org.junit.Test;

import javax.servlet.http.HttpServletRequest;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.stream.Collectors;

import static org.junit.Assert.*;

/** Prior retrieve, auto-retrieve status and the prior list parameters. */
public class PriorToolboxTest {
    static {
        TestEnv.init();
    }

    @BeforeClass
    public static void data() throws Exception {
        // Patient ST7 has current study pr.cur (MAINST 10), a local prior, one with MAINST -1, an
        // archived prior at @A and a QR prior at qr7@A. ST8's only prior sits at qrx@A, which
        // lacks the ARtv service that Dcdevserv gives qr7@A.
        TestEnv.sql("INSERT INTO Dcstudy (STYIUID, PID, THEDATE, MAINST) VALUES ('pr.cur', 'ST7', '20240301', 10),"
                + " ('pr.loc', 'ST7', '20240201', 10), ('pr.obs', 'ST7', '20240115', -1), ('pr.low', 'ST9', '20240101', 5),"
                + " ('pr8.cur', 'ST8', '20240301', 10)",
            "INSERT INTO Dcarchive (STYIUID, PID, THEDATE, RSRC) VALUES ('pr.arc', 'ST7', '20240101', '@A'),"
                + " ('pr.qr', 'ST7', '20231201', 'qr7@A'), ('pr8.qr', 'ST8', '20231201', 'qrx@A')",
            "INSERT INTO Dcdevserv (DEVICE, SERVICE) VALUES ('qr7@A', 'ARtv')");
    }

    /** The queued tasks of a context, one line each. */
    static String tasks(IMScriptContext ctx) throws Exception {
        // Queue lines carry the parent task id between tabs. An empty selection still returns
        // "\n", because joining adds the suffix.
        String id = "\t" + ctx.toRmiSC().m_parentTask + "\t";
        return Files.readAllLines(Paths.get(IMEnvBase.getEnv("TASK_QUEUE"))).stream()
            .filter(l -> l.contains(id)).collect(Collectors.joining("\n", "", "\n"));
    }

    static DcAction.RunResult retrieve(IMScriptContext ctx, String study) {
        IMSession is = new IMSession("autoretriever", null);
        // Runs as user autoretriever with null rights, feeding the auto-retrieve prior result into
        // doRetrieve.
        return PriorToolbox.doRetrieve(is, ctx, study, PriorToolbox.getPriorResultForAutoRetrieve(is, study));
    }

    @Test
    public void retrievesPriors() throws Exception {
        int open = TestEnv.openStatements();
        IMScriptContext ctx = new IMScriptContext();
        assertEquals(DcAction.RunResult.OK, retrieve(ctx, "pr.cur"));
        String t = tasks(ctx);
        // One task per kind of prior: an un-age for the local one, an archive get and a QR
        // retrieve from qr7. The MAINST -1 study and the current study get none, which makes three
        // lines.
        assertTrue(t, t.contains("UNAGE_STUDY\tclass\t\t") && t.contains("mellevex.prior.UnAgeStudy -s \"pr.loc\"\n"));
        assertTrue(t, t.contains("ARCHIVE_GET_STUDY\tclass\t\t") && t.contains("mellevex.archive.Get -s \"pr.arc\"\n"));
        assertTrue(t, t.contains("QR_RETRIEVE\tsh\t\t") && t.contains("retrieve.sh -h 'qr7' -d 'SELF' -s 'pr.qr' -u 'autoretriever'\n"));
        assertFalse(t, t.contains("pr.obs") || t.contains("pr.cur"));
        assertEquals(3, t.split("\n").length);
        // staged now: only the local one again
        ctx = new IMScriptContext();
        assertEquals(DcAction.RunResult.OK, retrieve(ctx, "pr.cur"));
        t = tasks(ctx);
        assertTrue(t, t.startsWith("UNAGE_STUDY") && t.split("\n").length == 1);
        // a QR server without the ARtv service
        assertEquals(DcAction.RunResult.RETRY, retrieve(new IMScriptContext(), "pr8.cur"));
        // The statement count is unchanged, so the retrieves closed every statement they opened.
        assertEquals(open, TestEnv.openStatements());
    }

    @Test
    public void autoRetrieveStatusAndStart() throws Exception {
        int open = TestEnv.openStatements();
        // pr.cur (MAINST 10) is to be auto-retrieved, pr.low (MAINST 5) is not, and a UID with no
        // row gives NOT_IN_DB.
        assertEquals(AutoRetrieveStatus.DO_AUTORETRIEVE, PriorToolbox.checkStudyStatus("pr.cur"));
        assertEquals(AutoRetrieveStatus.NO_AUTORETRIEVE, PriorToolbox.checkStudyStatus("pr.low"));
        assertEquals(AutoRetrieveStatus.NOT_IN_DB, PriorToolbox.checkStudyStatus("pr.none"));
        assertEquals(open, TestEnv.openStatements());
        IMScriptContext ctx = new IMScriptContext();
        // Queues one AUTO_RETRIEVE task and registers the referrer autoretrieve for pr.low, as the
        // counter check below shows.
        PriorToolbox.startAutoretrieving(ctx, "pr.low", null);
        StoreState st = new StoreState("pr.db");
        // pr.db has no database row; its store state is set to process mode Database, then marked
        // retrieved.
        st.modify(new Vector<String>(Arrays.asList("--processmode", "Database")));
        PriorToolbox.startAutoretrieving(ctx, "pr.db", null);
        st.modify(new Vector<String>(Arrays.asList("--retrieved", "yes")));
        PriorToolbox.startAutoretrieving(ctx, "pr.db", null);
        // The queue holds one line for pr.db, so only one of its two calls queued a task.
        assertEquals("AUTO_RETRIEVE\tclass\t\t" + ctx.toRmiSC().m_parentTask + "\tmellevex.prior.AutoRetrieve -s \"pr.low\"\n"
            + "AUTO_RETRIEVE\tclass\t\t" + ctx.toRmiSC().m_parentTask + "\tmellevex.prior.AutoRetrieve -s \"pr.db\"\n", tasks(ctx));
        ReferenceCounter rc = new ReferenceCounter("STUDYDB", "pr.low");
        rc.load();
        assertTrue(rc.containsReferrer("autoretrieve"));
        rc = new ReferenceCounter("STUDYDB", "pr.db");
        rc.load();
        // No referrer is recorded for pr.db.
        assertFalse(rc.referrers().hasMoreElements());
    }

    static IMSession session(String... kv) throws Exception {
        Map<String, String[]> params = new HashMap<String, String[]>();
        // Arguments come in name/value pairs, each stored as a single-valued parameter.
        for (int i = 0; i < kv.length; i += 2) {
            params.put(kv[i], new String[] {kv[i + 1]});
        }
        IMSession is = new IMSession("demo", "A");
        is.request = (HttpServletRequest) Proxy.newProxyInstance(PriorToolboxTest.class.getClassLoader(),
            new Class[] {HttpServletRequest.class}, (p, m, a) -> "getParameterMap".equals(m.getName()) ? params
                : "getParameter".equals(m.getName()) && params.containsKey(a[0]) ? params.get(a[0])[0] : null);
        is.createIMRequest(true);
        return is;
    }

    @Test
    public void priorListParameters() throws Exception {
        String[] def = {"d_DATE"};
        // cTableParams holds an encoded query string whose cSorts, "d_DATE,a_MODY" once %2C is
        // decoded, gives two sort keys; cBack is read the same way.
        assertArrayEquals(new String[] {"d_DATE", "a_MODY"},
            PriorToolbox.getSorts(session("cTableParams", "x=1&cSorts=d_DATE%2Ca_MODY&y=2"), def));
        assertArrayEquals(new String[] {"a_PANM"}, PriorToolbox.getSorts(session("cBack", "cSorts=a_PANM"), def));
        // The m_context of a session built with cSorts=a_SYUI, passed back as cContext, yields
        // that sort again.
        String saved = session("cSorts", "a_SYUI").imRequest.m_context;
        assertArrayEquals(new String[] {"a_SYUI"}, PriorToolbox.getSorts(session("cTableParams", "cContext=" + saved + "&z=1"), def));
        // With no parameters the default array itself is returned, not a copy.
        assertSame(def, PriorToolbox.getSorts(session(), def));
        // cFields is split on commas; a null request gives a default list that starts with DATE.
        assertArrayEquals(new String[] {"MODY", "SYUI"}, PriorToolbox.getFields(session("cFields", "MODY,SYUI").imRequest));
        assertEquals("DATE", PriorToolbox.getFields(null)[0]);
    }
}
