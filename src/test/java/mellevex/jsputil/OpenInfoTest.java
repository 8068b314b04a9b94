/*
 * Runs the statements of openInfo.jsp against a session whose request is a proxy built from a raw
 * query string, and prints each study location as a tab-separated line, followed by the study
 * list. data merges studies into Dcstudy and Dcarchive with different folders, deletion flags and
 * archive sources. The tests compare that printed text, including the message of an
 * IMIfaceException, which page catches and prints in place of the locations.
 */
package mellevex.jsputil;

import static org.junit.Assert.*;

import mellevex.TestEnv;
import mellevex.exception.IMIfaceException;
import mellevex.imsession.IMSession;

import java.lang.reflect.Proxy;
import java.util.*;

import javax.servlet.http.HttpServletRequest;

import org.junit.BeforeClass;
import org.junit.Test;

/** What iface/openInfo.jsp runs, and the rules it rests on. */
public class OpenInfoTest {
    static { TestEnv.init(); }

    /** A session of user (rights) for a request of the query string q ("a=1&a=2&b=3"). */
    static IMSession session(String user, String rights, String q) throws Exception {
        final Map<String, String[]> params = new HashMap<String, String[]>();
        // An empty q gives no parameters. Values are not URL-decoded, and a repeated key collects
        // its values in order, so "a=1&a=2&b=3" yields a → [1, 2] and b → [3].
        for (String kv : q.isEmpty() ? new String[0] : q.split("&")) {
            // The limit of 2 keeps any later '=' inside the value, and "SYUI=" gives an empty
            // value.
            String[] p = kv.split("=", 2);
            String[] old = params.containsKey(p[0]) ? params.get(p[0]) : new String[0];
            String[] v = Arrays.copyOf(old, old.length + 1);
            v[old.length] = p[1];
            params.put(p[0], v);
        }
        IMSession is = new IMSession(user, rights);
        // The proxy answers only getParameterMap and getParameter, with the first value; every
        // other request method returns null.
        is.request = (HttpServletRequest) Proxy.newProxyInstance(OpenInfoTest.class.getClassLoader(),
            new Class[] { HttpServletRequest.class }, (o, m, a) -> m.getName().equals("getParameterMap") ? params
                : m.getName().equals("getParameter") && params.containsKey(a[0]) ? params.get(a[0])[0] : null);
        // Needs the request to be set first.
        is.createIMRequest(true);
        return is;
    }

    /** The statements of openInfo.jsp. */
    static String page(String q) throws Exception {
        StringBuilder out = new StringBuilder();
        try {
            StudyFinder finder = new StudyFinder(session("demo", "A", q), true, true);
            // The TreeMap sorts the keys so the printed lines come in a fixed order; a missing
            // accession number or patient name prints as an empty field.
            Map<String, StudyLocation> locations = new TreeMap<String, StudyLocation>(
                finder.collectStudyLocations(StudyIdentifier.REQUEST, false));
            String studies = String.join(";", finder.collectStudyList(true, true));
            for (Map.Entry<String, StudyLocation> e : locations.entrySet()) {
                StudyLocation sl = e.getValue();
                out.append(e.getKey() + "\t" + sl.getStudyUID() + "\t" + (sl.getAccessionNumber() == null ? "" : sl.getAccessionNumber())
                    + "\t" + String.join(",", sl.getLocations()) + "\t" + (sl.getPatientName() == null ? "" : sl.getPatientName()) + "\n");
            }
            out.append("StudyList: " + studies + "\n");
        } catch (IMIfaceException e) {
            out.append(e.getMessage() + "\n");
        }
        return out.toString();
    }

    @BeforeClass
    public static void data() throws Exception {
        // 4.4 is in folder teach and 4.6 is flagged deleted. 4.5 and 4.7 exist only in the
        // archive, under '@A' and 'q1@A', and 4.2 is in both tables. KEY lets reruns merge instead
        // of failing.
        TestEnv.sql("MERGE INTO Dcstudy (STYIUID, PID, ACCNO, PNAME, THEDATE, FLDR, Dcstudy_D) KEY (STYIUID) VALUES"
            + " ('4.1', 'P41', 'N41', 'Doe^A', '20240105', NULL, 'no'), ('4.2', 'P41', 'N42', 'Doe^A', '20240104', '', 'no'),"
            + " ('4.3', 'P43', 'N41', 'Roe^B', '20240103', NULL, 'no'), ('4.4', 'P41', 'N44', 'Doe^A', '20240102', 'teach', 'no'),"
            + " ('4.6', 'P41', 'N46', 'Doe^A', '20240101', NULL, 'yes')",
            "MERGE INTO Dcarchive (STYIUID, PID, ACCNO, PNAME, RSRC) KEY (STYIUID, RSRC) VALUES"
            + " ('4.2', 'P41', 'N42', 'Doe^A', '@A'), ('4.5', 'P41', 'N45', 'Doe^A', '@A'), ('4.7', 'P41', 'N47', 'Doe^A', 'q1@A')");
    }

    @Test
    public void openInfo() throws Exception {
        // 4.5 is only archived, so it gets a location but stays out of the study list; 4.2 is both
        // local and archived.
        assertEquals("SYUI:4.1\t4.1\tN41\tLOCAL\tDoe^A\nSYUI:4.2\t4.2\tN42\tLOCAL,@A\tDoe^A\nSYUI:4.5\t4.5\tN45\t@A\tDoe^A\n"
            + "StudyList: 4.1;4.2\n", page("SYUI=4.1;4.5;4.2"));
        // N41 belongs to 4.1 and 4.3, so PAID=P41 is needed to narrow it to 4.1. Without an
        // identifier, and with an ambiguous accession number, the page fails with the messages
        // checked below.
        assertEquals("ACCN:N41\t4.1\tN41\tLOCAL\tDoe^A\nStudyList: 4.1\n", page("ACCN=N41&PAID=P41"));
        assertEquals("Missing Parameter.\n", page("PAID=P41"));
        assertEquals("There are more than one studies for accession number N41\n", page("ACCN=N41"));
    }

    /** Filters: the folder ("" = none) and deleted flags, QR locations only for auto retrieve, "" = empty value. */
    @Test
    public void filtersAndKeys() throws Exception {
        // Looked up by accession number, 4.4 (folder teach) and 4.6 (deleted) both drop out.
        assertEquals("StudyList: \n", page("ACCN=N44;N46"));
        // Looked up by UID, 4.4 stays, while deleted 4.6 and 4.7, found only at q1@A, drop out.
        assertEquals("SYUI:4.4\t4.4\tN44\tLOCAL\tDoe^A\nStudyList: 4.4\n", page("SYUI=4.4;4.6;4.7"));
        assertEquals("StudyList: \n", page("SYUI="));
        // the same study by both identifiers: one location each key, the accession number's key wins
        assertEquals("ACCN:N42\t4.2\tN42\tLOCAL,@A\tDoe^A\nStudyList: 4.2;4.2\n", page("SYUI=4.2&ACCN=N42"));
        StudyFinder f = new StudyFinder(session("demo", "A", "ACCN=N41;N42&PAID=P41"), true, false);
        StudyLocation sl = f.collectStudyLocations(StudyIdentifier.STUDYUID, true).get("4.2");
        // The patient id from the request becomes 4.2's prior filter. N41 narrowed by P41 gives
        // 4.1, so the list is 4.1 then 4.2.
        assertEquals("{PAID=P41}", sl.getPriorFilter().toString());
        assertEquals(Arrays.asList("4.1", "4.2"), f.collectStudyList(true, false));
    }
}
