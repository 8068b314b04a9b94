/*
 * Runs archive retrieval on device A through PriorToolbox and ArchiveRetrieve. The tests check the
 * task queue lines written, the store state each study is left with, and the operations and
 * reindex logs. They also check StoreState's file lock, backup and restore, and exclusive mode.
 * All tests share TestEnv's temporary folder, so each test uses its own study names. The helpers
 * read files, locate study folders, load store states and build option vectors and study maps.
 */
package mellevex.archive;

import mellevex.TestEnv;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.jsputil.PriorToolbox;
import mellevex.util.ReferenceCounter;
import mellevex.util.RepositoryHandler;
import mellevex.util.StoreState;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import java.util.Vector;

import static org.junit.Assert.*;

/** Archive retrieve on one device (two-device paths are tried with two started devices). */
public class ArchiveRetrieveTest {
    static {
        // Must run before any class reads the settings, so that the temporary folders and
        // configuration are in place.
        TestEnv.init();
    }

    static String read(String path) throws Exception {
        File f = new File(path);
        // A missing file reads as empty, so a contains check fails on empty text rather than
        // throwing.
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "";
    }

    static String dir(String study) {
        return RepositoryHandler.getLocation(RepositoryHandler.DATA, study);
    }

    static StoreState state(String study) throws IMException {
        StoreState st = new StoreState(study);
        st.load();
        return st;
    }

    static Vector<String> opts(String... o) {
        return new Vector<String>(Arrays.asList(o));
    }

    /**
     * Takes alternating key and value arguments; an odd count throws on the last key.
     */
    static Properties studies(String... kv) {
        Properties p = new Properties();
        for (int i = 0; i < kv.length; i += 2) {
            p.setProperty(kv[i], kv[i + 1]);
        }
        return p;
    }

    @Test
    public void retrievesFromArchiveAndQR() throws Exception {
        IMSession is = new IMSession("demo", "A");
        // ar.1 is named with "@A" and ar.2 with "qr@A". The queue checks below show that the first
        // becomes an archive get task and the second a QR retrieve script for host qr.
        assertTrue(PriorToolbox.startRetrieveFromArchive(is, null, studies("ar.1", "@A", "ar.2", "qr@A")));
        String queue = read(IMEnvBase.getEnv("TASK_QUEUE"));
        assertTrue(queue, queue.contains("ARCHIVE_GET_STUDY\tclass\t\t"));
        assertTrue(queue, queue.contains("\tmellevex.archive.Get -s \"ar.1\"\n"));
        assertTrue(queue, queue.contains("QR_RETRIEVE\tsh\tDELTA_QR_RETRIEVE_PRIOR\t"));
        assertTrue(queue, queue.contains("/retrieve.sh -h 'qr' -d \"SELF\" -s 'ar.2' -u 'demo'\n"));
        // The expected ProcessMode is whatever self.rec in the configuration holds.
        String mode = IMEnv.getConfigProperty(IMEnvBase.getEnv("CONF") + "/self.rec", "ProcessMode", null);
        for (String s : new String[] {"ar.1", "ar.2"}) {
            StoreState st = state(s);
            assertEquals(mode, st.getAttribute("ProcessMode"));
            assertEquals("Staged", st.getAttribute("StageState"));
            assertEquals("yes", st.getAttribute("Retrieved"));
            assertEquals("yes", st.getAttribute("StudyOwner"));
            assertEquals("demo", read(dir(s) + "/.info/user"));
            // Locking succeeds only if the retrieval left no lock file. unlock deletes it again.
            assertTrue(st.lock());
            st.unlock();
        }
    }

    @Test
    public void missingRouteLogsAndRestoresPreparedStudy() throws Exception {
        IMSession is = new IMSession("demo", "A");
        // rt.ok is enumerated (and prepared) before rt.bad.
        String msg = new ArchiveRetrieve(is, null, null, false).getStudies(studies("rt.ok", "@A", "rt.bad", "@Nowhere"));
        // An unknown device ends the call with this message rather than an exception.
        assertEquals("Could not determine the route towards device @Nowhere.", msg);
        String log = read(IMEnvBase.getEnv("LOG_HOME") + "/operations.log");
        // The failure is logged against rt.ok, the study already prepared, with the same message.
        assertTrue(log, log.contains("USER=demo|STUDY=rt.ok|MESSAGE=" + msg));
        // Restored means no storestate.rec, no STUDYDIR referrer and no lock file left.
        assertFalse(new File(dir("rt.ok") + "/.info/storestate.rec").exists());
        ReferenceCounter rc = new ReferenceCounter("STUDYDIR", "rt.ok");
        rc.load();
        assertFalse(rc.referrers().hasMoreElements());
        assertTrue(new StoreState("rt.ok").lock());
    }

    @Test
    public void reindexesAndForwardsStudyHere() throws Exception {
        IMSession is = new IMSession("demo", "A");
        String s = "rx.1";
        StoreState st = new StoreState(s);
        // Sets up a study already here on A, with a store state and two objects.
        st.modify(opts("--processmode", "Process"));
        new File(dir(s) + "/obj1").createNewFile();
        new File(dir(s) + "/obj2").createNewFile();
        // obj2 gets a database referrer; obj1 gets none.
        ReferenceCounter.createReference("OBJECTFILE", s + "/obj2", "database");
        // A marker for device B that the retrieve is expected to remove.
        new File(dir(s) + "/.info/prp.B").createNewFile();
        // as asked by device B (the phonebook's doArchiveGet)
        assertNull(new ArchiveRetrieve(is, null, "B", false).getStudies(studies(s, "@A")));
        // The requesting device B is recorded as the staged device.
        assertEquals("B", state(s).getAttribute("StagedDevice"));
        assertFalse(new File(dir(s) + "/.info/prp.B").exists());
        String queue = read(IMEnvBase.getEnv("TASK_QUEUE"));
        assertTrue(queue, queue.contains("FORWARD_STUDY\tclass\t\t"));
        assertTrue(queue, queue.contains("\tmellevex.dcprocessing.Forward -s \"rx.1\" -d \"B\" -r \"retrieve/demo\"\n"));
        String log = "";
        // Reindexing runs in the background, so the log is polled up to 50 times at 100 ms, about
        // 5 seconds, until the line appears.
        for (int i = 0; i < 50 && !log.contains("-b -m -e rx.1"); i++) {
            Thread.sleep(100);
            log = read(IMEnvBase.getEnv("LOG_HOME") + "/reindex.log");
        }
        assertTrue(log, log.contains("reindexStudy.sh -b -m -e rx.1\n"));
    }

    @Test
    public void storeStateRules() throws Exception {
        // ss.1 has no file yet, so st starts with no attributes and its backup will be empty.
        StoreState st = state("ss.1");
        assertTrue(st.lock());
        // The lock is a file, not an object, so a second instance fails while it exists.
        assertFalse(new StoreState("ss.1").lock());
        st.backup();
        // The mode is 0 by default, so modify writes without taking the lock itself.
        st.modify(opts("--processmode", "Process", "--stagestate", "Staged", "--setstaged", "B",
                "--setowner", "C", "--owner", "yes", "--retrieved", "yes"));
        StoreState other = state("ss.1");
        assertEquals("Process Staged B C yes yes", other.getAttribute("ProcessMode") + " " + other.getAttribute("StageState")
                + " " + other.getAttribute("StagedDevice") + " " + other.getAttribute("OwnerDevice")
                + " " + other.getAttribute("StudyOwner") + " " + other.getAttribute("Retrieved"));
        // OwnerDevice comes before StagedDevice in the result.
        assertArrayEquals(new String[] {"C", "B"}, other.getDotcomDevices(true));
        assertArrayEquals(new String[] {"C"}, other.getDotcomDevices(false));
        // In exclusive mode, modify must create the lock file itself; st still holds it, so the
        // call fails before anything changes.
        other.setMode(1);
        try {
            other.modify(opts("--processmode", "Deleted"));
            fail();
        } catch (IMException e) {
            assertEquals("EXCEPTION_COULD_NOT_GET_LOCK", e.getMessage());
        }
        // Restoring the empty backup deletes the file, because save writes no file when there are
        // no attributes.
        st.restore();
        st.unlock();
        // exclusive mode locks, reads the file again (restored: empty) and unlocks
        other.modify(opts("--processmode", "Deleted"));
        // other's StageState in memory is gone because exclusive modify reloaded the restored,
        // empty file first.
        assertNull(state("ss.1").getAttribute("StageState"));
        assertEquals("Deleted", state("ss.1").getAttribute("ProcessMode"));
        assertTrue(st.lock());
        try {
            // An unknown option throws before save, so the file still says Deleted.
            st.modify(opts("--bogus", "x"));
            fail();
        } catch (IMException e) {
            assertEquals("Deleted", state("ss.1").getAttribute("ProcessMode"));
        }
    }
}
