package mellevex.jsputil;

import static org.junit.Assert.*;

import mellevex.TestEnv;
import mellevex.imsession.IMSession;
import mellevex.util.Check;
import mellevex.util.IMKey;

import java.io.*;
import java.net.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.*;
import javax.servlet.jsp.JspWriter;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** cases/getpbs.jsp (its statements, served at its paths) and the rules under it. */
public class GetpbsTest {
    static { TestEnv.init(); }

    /**
     * Started once in setUp and shared by every test, then stopped in tearDown.
     */
    static Server server;

    /** What getpbs.jsp runs; user demo (rights A), or the X-User header's user without rights. */
    public static class Page extends HttpServlet {
        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
            // The X-User header selects the user, and demo is used when the header is absent.
            final String user = req.getHeader("X-User") == null ? "demo" : req.getHeader("X-User");
            HttpServletRequest r = new HttpServletRequestWrapper(req) {
                public String getRemoteUser() { return user; }
                // Only demo holds role A; any other user has no role at all.
                public boolean isUserInRole(String role) { return user.equals("demo") && role.equals("A"); }
            };
            // Set before the toolbox runs, so a response the toolbox does not retype, such as an
            // error page, stays text/html.
            resp.setContentType("text/html"); // a page's default
            // The page is buffered and written only after sendResponse, so whatever content type
            // the toolbox sets is applied before any byte commits the response.
            StringWriter buf = new StringWriter();
            try {
                IMSession is = new IMSession(r, resp, new Out(buf));
                GetpbsToolbox tb = new GetpbsToolbox(is);
                tb.collectAndCheckStudiesToOpen();
                tb.sendResponse();
            } catch (Exception e) {
                // A thrown exception becomes a server error, for which
                // HttpURLConnection.getInputStream throws IOException in get. The error-page
                // checks therefore need the toolbox to write its own page.
                throw new ServletException(e);
            }
            resp.getWriter().write(buf.toString());
        }
    }

    /**
     * JspWriter with no buffer and no auto-flush that forwards every print to a PrintWriter over
     * the StringWriter; clearing, flushing and closing do nothing.
     */
    static class Out extends JspWriter {
        final PrintWriter w;
        Out(Writer w) { super(0, false); this.w = new PrintWriter(w); }
        public void write(char[] b, int o, int n) { w.write(b, o, n); }
        public void newLine() { w.write('\n'); }
        public void print(boolean v) { w.write("" + v); }
        public void print(char v) { w.write("" + v); }
        public void print(int v) { w.write("" + v); }
        public void print(long v) { w.write("" + v); }
        public void print(float v) { w.write("" + v); }
        public void print(double v) { w.write("" + v); }
        public void print(char[] v) { w.write(v); }
        /**
         * The "" + v form prints a null String as "null", which matches JspWriter's rule.
         */
        public void print(String v) { w.write("" + v); }
        public void print(Object v) { w.write("" + v); }
        public void println() { newLine(); }
        public void println(boolean v) { print(v); newLine(); }
        public void println(char v) { print(v); newLine(); }
        public void println(int v) { print(v); newLine(); }
        public void println(long v) { print(v); newLine(); }
        public void println(float v) { print(v); newLine(); }
        public void println(double v) { print(v); newLine(); }
        public void println(char[] v) { print(v); newLine(); }
        public void println(String v) { print(v); newLine(); }
        public void println(Object v) { print(v); newLine(); }
        public void clear() {}
        public void clearBuffer() {}
        public void flush() {}
        public void close() {}
        public int getRemaining() { return 0; }
    }

    static Server start() throws Exception {
        Server s = new Server(new InetSocketAddress("127.0.0.1", 0));
        // SESSIONS gives requests an HttpSession for IMSession to use.
        ServletContextHandler ctx = new ServletContextHandler(ServletContextHandler.SESSIONS);
        ctx.addServlet(Page.class, "/cases/getpbs.jsp");
        // Also serves the /GetPbs/1.pbs form that opensTwoStudiesAppendsAThird requests with
        // Append.
        ctx.addServlet(Page.class, "/GetPbs/*");
        s.setHandler(ctx);
        s.start();
        return s;
    }

    /** {content type, body} of a GET as the user (null: demo). */
    static String[] get(Server s, String path, String user) throws IOException {
        // The path may carry a query string, and it is resolved against the server's own URI with
        // its random port.
        HttpURLConnection c = (HttpURLConnection) new URL(s.getURI().resolve(path).toURL().toString()).openConnection();
        if (user != null) c.setRequestProperty("X-User", user);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            // Reads the whole body byte by byte until end of stream, then decodes it as UTF-8
            // below.
            for (int n; (n = in.read()) >= 0;) b.write(n);
        }
        return new String[] {c.getContentType(), b.toString("UTF-8")};
    }

    static String h(String body, String name) {
        // Quoting the name makes it match literally, and (?m) anchors to each line. For example,
        // h("# UserName: demo\n", "UserName") gives "demo"; it returns the first match or null.
        Matcher m = Pattern.compile("(?m)^# " + Pattern.quote(name) + ": (.*)$").matcher(body);
        return m.find() ? m.group(1) : null;
    }

    /**
     * Every study gets PID "P-" plus the first three characters of its UID, so 9.3.1 through 9.3.6
     * all share P-9.3. agroup is inserted as an SQL literal. ETAG "e" + uid and NUMOFIMG 2 appear
     * as t=e9.3.1 and nImgs=2 in the page links, and the two objects are one minute apart.
     */
    static void study(String uid, String date, String src, String agroup) throws Exception {
        TestEnv.sql("insert into Dcstudy(STYIUID, PNAME, PID, THEDATE, THETIME, MODALITY, MAINST, SRCSTUDY, NUMOFIMG, NUMOFOBJ, ETAG, Dcstudy_D, AGROUP)"
            + " values('" + uid + "', 'Doe^G', 'P-" + uid.substring(0, 3) + "', '" + date + "', '1200', 'CT', 0, '" + src + "', 2, 2, 'e" + uid + "', 'no', " + agroup + ")",
            "insert into Dcobject(STYIUID, SERIUID, SOPIUID, ODATE, OTIME, IROWS, ICOLUMNS) values('" + uid + "', 's', '" + uid
            + ".1', '" + date + "', '1200', 512, 512), ('" + uid + "', 's', '" + uid + ".2', '" + date + "', '1201', 512, 512)");
    }

    @BeforeClass
    public static void setUp() throws Exception {
        // Dates fall one year per study from 2999 to 2994; 9.3.2 takes 9.3.1 as source and 9.3.5
        // takes 9.3.4, which belongs to group Secret.
        study("9.3.1", "29990102", "9.3.1", "null");
        study("9.3.2", "29980101", "9.3.1", "null");
        study("9.3.3", "29970101", "9.3.3", "null");
        study("9.3.4", "29960101", "9.3.4", "'Secret'");
        study("9.3.5", "29950101", "9.3.4", "null");
        study("9.3.6", "29940101", "", "null");
        // 9.3.6 was inserted with an empty source, and this makes it a true null.
        TestEnv.sql("update Dcstudy set SRCSTUDY=null where STYIUID='9.3.6'");
        // Puts drhouse in group Radiologist; the MERGE key keeps reruns from adding the row again.
        TestEnv.sql("merge into Dcaccess(USERNAME, AGROUP) key(USERNAME, AGROUP) values('drhouse', 'Radiologist')");
        server = start();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        server.stop();
    }

    @Test
    public void opensTwoStudiesAppendsAThird() throws Exception {
        String[] r = get(server, "/cases/getpbs.jsp?cGr=9.3.1&cGr=9.3.2", null);
        String b = r[1];
        assertTrue(r[0], r[0].startsWith("application/pb-study"));
        assertEquals("demo", h(b, "UserName"));
        // The semicolon between the two UIDs arrives encoded as %3B.
        assertEquals("/iface/openInfo.jsp?SYUI=9.3.1%3B9.3.2", h(b, "OpenInfoURL"));
        assertTrue(h(b, "Radiologists").contains("drhouse"));
        assertEquals("Yes", h(b, "MultiPart"));
        assertTrue(b, b.contains("/cases/herpa.jsp?f=9.3.1&nImgs=2&t=e9.3.1"));
        assertTrue(b, b.contains("# PrimaryStatus: Current") && b.contains("# PrimaryStatus: Prior 0"));
        assertTrue(b, b.contains("# SourceStudyURL: ") && b.contains("# MainStudy: 9.3.1"));
        String vid = h(b, "ViewSessionID");
        // The view session now records the two opened studies.
        assertEquals(2, VIDManager.readStudyFingerprintsFromVID(vid).size());

        // Appending into the same view session leaves out 9.3.1, which it already holds, so only
        // 9.3.3 is added and the count becomes three.
        b = get(server, "/GetPbs/1.pbs?cGr=9.3.1&cGr=9.3.3&Append=true&ViewSessionID=" + vid, null)[1];
        assertEquals("true", h(b, "Append"));
        assertTrue(h(b, "ThisURL").startsWith("/GetPbs/"));
        assertTrue(!b.contains("f=9.3.1&") && b.contains("f=9.3.3&"));
        assertEquals(3, VIDManager.readStudyFingerprintsFromVID(vid).size());
    }

    @Test
    public void generatedKeysOnlyForStudiesTheUserMayOpen() throws Exception {
        // 9.3.5's source study, and 9.3.3's prior, 9.3.4 is of a group that nobody is not in
        assertFalse(get(server, "/cases/getpbs.jsp?cGr=9.3.5", "nobody")[1].contains("f=9.3.4"));
        String b = get(server, "/cases/getpbs.jsp?cExpMain=9.3.3", "nobody")[1];
        assertTrue(b, b.contains("f=9.3.5&") && !b.contains("f=9.3.4"));
        assertTrue(get(server, "/cases/getpbs.jsp?cGr=9.3.6", "nobody")[1].contains("f=9.3.6&")); // no source study
    }

    @Test
    public void lenientOpenWithoutStudiesOpensNone() throws Exception {
        // The encoded value is SYUI=9.3.1: the info URL names the study, but no image link is
        // produced.
        String b = get(server, "/cases/getpbs.jsp?cOpenMan=SYUI%3D9.3.1", null)[1];
        assertEquals("/iface/openInfo.jsp?SYUI=9.3.1", h(b, "OpenInfoURL"));
        assertFalse(b, b.contains("herpa.jsp"));
    }

    @Test
    public void prevNextFollowsTheWorklist() throws Exception {
        String b = get(server, "/cases/getpbs.jsp?cGr=9.3.2&cPrevNext=true", null)[1];
        String prev = h(b, "PrevURL"), next = h(b, "NextURL");
        // Both URLs are fetched again as demo; the previous one opens 9.3.1, dated after 9.3.2,
        // and the next one opens 9.3.3, dated before it.
        assertTrue(get(server, prev, null)[1].contains("f=9.3.1&"));
        assertTrue(get(server, next, null)[1].contains("f=9.3.3&"));
    }

    @Test
    public void accessRules() throws Exception {
        IMSession is = new IMSession("nobody", "");
        // The key from genStudyKey is bound to both study and session id, as the three checks
        // below show; hasAccess returns null when it grants access.
        is._sid = "s1";
        String k = IMKey.genStudyKey("9.3.9", "s1");
        assertNull(new Check("9.3.9", k).hasAccess(is, null, false)); // this session's key is enough
        assertNotNull(new Check("9.3.8", k).hasAccess(is, null, true)); // not for another study
        is._sid = "s2";
        assertNotNull(new Check("9.3.9", k).hasAccess(is, null, true)); // nor in another session
        assertNull(new Check("9.3.4", null).hasAccess(is, null, true)); // lenient: present in the table
        // User nobody with empty rights passes only when neither flag is set. Rights "T" fail the
        // second flag, and "RT" pass with both.
        assertNull(Check.checkRights(is, false, false));
        assertNotNull(Check.checkRights(is, true, false));
        assertNotNull(Check.checkRights(new IMSession("t", "T"), false, true));
        assertNull(Check.checkRights(new IMSession("t", "RT"), true, true));
    }

    @Test
    public void errorsGiveTheErrorPage() throws Exception {
        String[] r = get(server, "/cases/getpbs.jsp", null);
        // With no study parameter at all, the toolbox answers with an HTML error page instead of a
        // pb-study body.
        assertTrue(r[0].startsWith("text/html") && r[1].contains("No studies has been selected."));
        assertTrue(get(server, "/cases/getpbs.jsp?cGr=9.3.4", "nobody")[1].contains("You may not open study 9.3.4."));
        // "..%2Fx" decodes to ../x and is rejected as a view session id.
        assertTrue(get(server, "/cases/getpbs.jsp?cGr=9.3.1&Append=true&ViewSessionID=..%2Fx", null)[1].contains("Invalid view session"));
    }
}
