/*
 * Checks the per-view-session files under tmp/<vid>.vid, where each study section lists object
 * records as id,series,date,time. These files are created when getpbs.jsp opens studies and are
 * later extended or rebuilt. It also checks the FingerPrint text and ETag form, concurrent appends
 * to one file, and LockMgr's per-name locking. vid() reads a file raw so tests can compare it byte
 * for byte.
 */
package mellevex.jsputil;

import static org.junit.Assert.*;

import com.calretro.rmisubstitute.param.RmiObjectFingerprint;

import mellevex.TestEnv;
import mellevex.util.LockMgr;

import java.io.*;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.junit.Test;

/** View-session fingerprint files, and the fingerprint text form. */
public class VIDManagerTest {
    static { TestEnv.init(); }

    static String vid(String vid) throws IOException {
        return new String(Files.readAllBytes(new File(TestEnv.HOME, "tmp/" + vid + ".vid").toPath()), "UTF-8");
    }

    @Test
    public void vidFileOfOpenedStudies() throws Exception {
        GetpbsTest.study("9.8.1", "20200101", "9.8.1", "null");
        GetpbsTest.study("9.8.2", "20190101", "9.8.2", "null");
        GetpbsTest.study("9.8.3", "20180101", "9.8.3", "null");
        Server s = GetpbsTest.start();
        String vid;
        try {
            // The ViewSessionID header of the response names the file. The server stops in
            // finally, even when the request fails.
            vid = GetpbsTest.h(GetpbsTest.get(s, "/cases/getpbs.jsp?cGr=9.8.1&cGr=9.8.2", null)[1], "ViewSessionID");
        } finally {
            s.stop();
        }
        Map<String, FingerPrint> read = VIDManager.readStudyFingerprintsFromVID(vid);
        // The file holds exactly the current local fingerprints of the two opened studies.
        assertEquals(VIDManager.getLocalFingerPrints(Arrays.asList("9.8.1", "9.8.2")).toString(), read.toString());
        assertEquals(read.get("9.8.2").toString(), VIDManager.getStudyFingerPrintStringFromVID(vid, "9.8.2", true));

        // a new object changes the study's record and ETag; the same again, or another study, nothing
        String etag = read.get("9.8.1").toETag();
        RmiObjectFingerprint o = new RmiObjectFingerprint("9.8.1.9", "s", "20200101", "1300");
        VIDManager.addToVidFile(vid, "9.8.1", o);
        String after = vid(vid);
        assertTrue(after.contains("9.8.1.9,s,20200101,1300;"));
        assertNotEquals(etag, VIDManager.getStudyFingerPrintFromVID(vid, "9.8.1", false).toETag());
        // Adding the same object again, or adding to 9.8.3, which the file does not hold, leaves
        // the file byte-identical.
        VIDManager.addToVidFile(vid, "9.8.1", o);
        VIDManager.addToVidFile(vid, "9.8.3", o);
        assertEquals(after, vid(vid));

        // UPDATE keeps the recorded 9.8.2 though its objects changed, and fetches 9.8.3
        TestEnv.sql("insert into Dcobject(STYIUID, SERIUID, SOPIUID, ODATE, OTIME, IROWS, ICOLUMNS) values('9.8.2', 's', '9.8.2.7', '', '', 0, 0)");
        String old2 = VIDManager.getStudyFingerPrintStringFromVID(vid, "9.8.2", true);
        VIDManager.createVIDFile(vid, new String[] {"9.8.2", "9.8.3"}, VIDManager.OpenMode.UPDATE);
        assertEquals(old2, VIDManager.getStudyFingerPrintStringFromVID(vid, "9.8.2", true));
        assertEquals(FingerPrint.getCurrentFingerprint("9.8.3").toString(), VIDManager.getStudyFingerPrintStringFromVID(vid, "9.8.3", true));
        assertNull(VIDManager.getStudyFingerPrintStringFromVID(vid, "9.8.1", true));
    }

    @Test
    public void failedFetchKeepsTheFile() throws Exception {
        GetpbsTest.study("9.8.6", "20200101", "9.8.6", "null");
        VIDManager.createVIDFile("f", new String[] {"9.8.6"}, VIDManager.OpenMode.INITIAL);
        String before = vid("f"), url = System.getProperty("DB_URL");
        // The value is restored in finally so later tests reach the database again.
        System.setProperty("DB_URL", "jdbc:none:"); // the database is down
        try {
            VIDManager.createVIDFile("f", new String[] {"9.8.6", "9.8.7"}, VIDManager.OpenMode.UPDATE);
            fail();
        } catch (SQLException expected) {
        } finally {
            System.setProperty("DB_URL", url);
        }
        // A fetch that fails during UPDATE leaves the earlier file unchanged.
        assertEquals(before, vid("f"));
    }

    @Test(timeout = 20000)
    public void concurrentAddsKeepEveryObject() throws Exception {
        new File(TestEnv.HOME, "tmp").mkdirs();
        // The file starts with one object, id 0. Thread ids are 0.0 to 0.29 and 1.0 to 1.29, so no
        // id repeats.
        Files.write(new File(TestEnv.HOME, "tmp/c.vid").toPath(), "[c]\n0,s,d,t;\n".getBytes("UTF-8"));
        Thread[] threads = new Thread[2];
        for (int t = 0; t < threads.length; t++) {
            String prefix = t + ".";
            threads[t] = new Thread(() -> {
                for (int i = 0; i < 30; i++) {
                    try {
                        // Exceptions are swallowed, so a lost add shows up as a missing line
                        // rather than a thread failure.
                        VIDManager.addToVidFile("c", "c", new RmiObjectFingerprint(prefix + i, "s", "d", "t"));
                    } catch (Exception e) { // its object is missing below
                    }
                }
            });
            threads[t].start();
        }
        for (Thread t : threads) {
            t.join();
        }
        // The count is 1 starting object plus 2 threads × 30 adds = 61 lines.
        assertEquals(61, VIDManager.getStudyFingerPrintFromVID("c", "c", false).toString().split("\n").length);
    }

    @Test
    public void markerAndNaLines() throws Exception {
        new File(TestEnv.HOME, "tmp").mkdirs();
        Files.write(new File(TestEnv.HOME, "tmp/m.vid").toPath(), "[a]\nUNKNOWN CHANGE\n1,s,d,t;\n[b]\n2,s,d,t;\nNA-x\n3,s,d,t;\n".getBytes("UTF-8"));
        Map<String, FingerPrint> read = VIDManager.readStudyFingerprintsFromVID("m");
        // The UNKNOWN CHANGE line becomes a marker record dated 19700101 000000 and sorted after
        // object 1. The NA-x line in [b] is skipped.
        assertEquals("1,s,d,t;\nUNKNOWN CHANGE,UNKNOWN CHANGE,19700101,000000;\n", read.get("a").toString());
        assertEquals("2,s,d,t;\n3,s,d,t;\n", read.get("b").toString());
        assertEquals(read.get("a").toString(), VIDManager.getStudyFingerPrintFromVID("m", "a", true).toString());
        // Passing false leaves the marker out.
        assertEquals("1,s,d,t;\n", VIDManager.getStudyFingerPrintFromVID("m", "a", false).toString());
    }

    @Test
    public void textForm() throws Exception {
        FingerPrint fp = new FingerPrint();
        fp.add("2", "s", false, null, "t");
        fp.add("1", "s", false, "d", "t");
        // A duplicate id returns false and keeps the first record.
        assertFalse(fp.add("1", "x", false, "d", "t")); // kept without replace
        assertFalse(fp.addObject(new RmiObjectFingerprint("1", "s", "d", "t")));
        // Records are sorted by id, and a null date is written as an empty field.
        assertEquals("1,s,d,t;\n2,s,,t;\n", fp.toString());
        String joined = fp.toString().replace("\n", "");
        // readFrom parses records without newlines, and the round trip keeps both the text and the
        // ETag.
        assertEquals(fp.toString(), FingerPrint.readFrom(new StringReader(joined)).toString());
        assertEquals(fp.toETag(), FingerPrint.readFrom(new StringReader(joined)).toETag());
        // A changed time for a known id counts as a change.
        assertTrue(fp.addObject(new RmiObjectFingerprint("1", "s", "d", "t2")));
        try {
            // A record with three fields is rejected with IOException.
            FingerPrint.readFrom(new StringReader("1,s,d;"));
            fail();
        } catch (IOException expected) {
        }
    }

    @Test(timeout = 5000)
    public void lockWaitsForRelease() throws Exception {
        final LockMgr m = new LockMgr();
        // StringBuffer synchronizes the appends, which come from two threads.
        final StringBuffer order = new StringBuffer();
        m.lock("x");
        Thread t = new Thread(() -> {
            try {
                m.lock("x");
            } catch (InterruptedException e) {
            }
            order.append("b");
        });
        t.start();
        m.lock("y"); // other names are free
        // The sleep gives the thread time to block on x. "ab" proves that it got x only after
        // release.
        Thread.sleep(100);
        order.append("a");
        m.release("x");
        t.join();
        assertEquals("ab", order.toString());
    }
}
