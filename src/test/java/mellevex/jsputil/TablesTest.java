/*
 * Seeds one patient's studies into the study, archive and access tables, then checks what the
 * lookups return: related studies across local, archive and query sources, a user's worklist with
 * its sorting, paging and previous/next moves, single-study values, and reloading of the prior
 * retrieve config. data() runs once before any test. rows() turns any result into compact text for
 * the assertions. relevant() and session() build the shared inputs.
 */
package mellevex.jsputil;

import static org.junit.Assert.*;

import mellevex.TestEnv;
import mellevex.dcprocessing.PriorRetrieveConfigReader;
import mellevex.imsession.IMSession;
import mellevex.imtables.*;
import mellevex.tables.*;
import mellevex.types.enumeration.IMTypeCHGD;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The table rules under the worklist, prior and study lookups. */
public class TablesTest {
    static { TestEnv.init(); }

    @BeforeClass
    public static void data() throws Exception {
        // 7.5 has MAINST -1, 7.2 is in both the study and archive tables, 7.3 has two archive
        // sources and 7.4 exists only under q1@A. MERGE with KEY replaces rows on a rerun instead
        // of adding duplicates.
        TestEnv.sql("MERGE INTO Dcstudy (STYIUID, PID, THEDATE, MAINST, NUMOFIMG, AGROUP, OHUB, CHGD) KEY (STYIUID) VALUES"
            + " ('7.1', 'P7', '20240301', 0, 2, 'G7', 'A', 'yes'), ('7.2', 'P7', '20240201', 0, 2, 'G7', NULL, NULL),"
            + " ('7.5', 'P7', '20240201', -1, 2, 'G7', NULL, NULL), ('7.6', 'P7', '20240115', 0, 2, 'G8', NULL, NULL),"
            + " ('7.7', 'P7', '20240110', 0, 2, NULL, NULL, NULL)",
            "MERGE INTO Dcarchive (STYIUID, PID, THEDATE, RSRC) KEY (STYIUID, RSRC) VALUES ('7.2', 'P7', '20240201', '@A'),"
            + " ('7.3', 'P7', '20240101', 'q1@A'), ('7.3', 'P7', '20240101', '@A'), ('7.4', 'P7', '20231201', 'q1@A')",
            "MERGE INTO Dcaccess VALUES ('u7', 'G7')");
    }

    /**
     * Reads r to its end, so a second pass needs reset(). The code "src" reads the record source
     * through the RelevantResult cast. Values are separated by spaces and each row ends in ";".
     */
    static String rows(Result r, String... codes) {
        StringBuilder b = new StringBuilder();
        while (r.next()) {
            for (String c : codes) {
                b.append(c.equals("src") ? ((RelevantResult) r).getRecordSource() : r.getValue(c)).append(c.equals(codes[codes.length - 1]) ? ";" : " ");
            }
        }
        return b.toString();
    }

    /**
     * Sorts by date descending, then by SYUI ascending, around study 7.2 for user demo. A page
     * size of -1 on page 1 returns every row.
     */
    static RelevantResult relevant(int method, boolean localOnly, int page, int pageSize) throws Exception {
        TableParams tp = new RelevantTableParams(session("").imRequest);
        tp.setDefaultSort(new String[] { "d_DATE", "a_SYUI" });
        tp.setDefaultPage(page);
        tp.setDefaultPageSize(pageSize);
        return new RelevantResult(new IMFieldManager("Dcfields", "Dctypes", "Dcstudy"), tp, method, new String[] { "SYUI" },
            session(""), "7.2", "demo", localOnly);
    }

    static IMSession session(String q) throws Exception {
        return OpenInfoTest.session("demo", "A", q);
    }

    /** The patient's studies: listed once (worklist, then archive, then QR), filtered, sorted, paged, grouped by date. */
    @Test
    public void relevantStudies() throws Exception {
        RelevantResult r = relevant(RelevantResult.METHOD_ALL, false, 1, -1);
        // Local rows come first, then 7.3 from the archive, whose @A copy wins over q1@A, then 7.4
        // from q1@A. The archive copy of 7.2 does not appear, because 7.2 is already listed
        // locally.
        String all = "7.1 LOCAL null;7.2 LOCAL null;7.5 LOCAL null;7.6 LOCAL null;7.7 LOCAL null;7.3 ARCHIVE @A;7.4 QR q1@A;";
        assertEquals(all, rows(r, "SYUI", "src", "RSRC"));
        r.reset();
        assertEquals(all, rows(r, "SYUI", "src", "RSRC"));
        // 7.2 and 7.5 share the date 20240201, so they fall into one group.
        assertEquals("[[7.1], [7.2, 7.5], [7.6], [7.7], [7.3], [7.4]]", r.getStudyGroups().toString());
        // The priors are 7.1, 7.5, 7.6, 7.7, 7.3, 7.4 without 7.2 itself, so page 2 of size 2 is
        // 7.6 and 7.7.
        assertEquals("7.6;7.7;", rows(relevant(RelevantResult.METHOD_PRIORS, false, 2, 2), "SYUI"));
        // localOnly drops the archive and QR rows. The newer 7.1 still counts.
        assertEquals("7.1;7.5;7.6;7.7;", rows(relevant(RelevantResult.METHOD_PRIORS, true, 1, -1), "SYUI"));
    }

    /** The user's worklist (groups, deleted), its sorts and paging, prev/next, expansion to priors. */
    @Test
    public void worklist() throws Exception {
        // u7 may see G7 studies and 7.7, which has no group. It may not see 7.6, which is in G8,
        // although demo can (next lines).
        IMSession u7 = OpenInfoTest.session("u7", "", "cSorts=a_DATE,d_SYUI");
        assertTrue(StudyToolbox.getSingleStudyResult(u7, "7.1").next());
        assertTrue(StudyToolbox.getSingleStudyResult(u7, "7.7").next());
        assertFalse(StudyToolbox.getSingleStudyResult(u7, "7.6").next());
        assertTrue(StudyToolbox.getSingleStudyResult(session(""), "7.6").next());
        QueryPart p7 = new QueryPart(" and PID='P7' and MAINST>=0");
        WorklistTableParams tp = new WorklistTableParams(u7, "u7", false);
        tp.setQueryPart(p7);
        TableDescriptor td = new TableDescriptor();
        td.setFieldManager(StudyToolbox.STUDY_FM);
        td.setTableParams(tp);
        WorklistResult wr = new WorklistResult(u7, td, true, true);
        // MAINST>=0 drops 7.5. The order is by date ascending: 20240110, 20240201, 20240301.
        assertEquals("7.7;7.2;7.1;", rows(wr, "SYUI"));
        tp.setPageSize(1);
        tp.setDefaultPage(2);
        assertEquals("7.2;", rows(new WorklistResult(u7, td, true, true), "SYUI"));

        // 7.5 fails the query part and 7.9 does not exist, so only 7.1 remains. When nothing
        // remains the result is null.
        assertEquals("[7.1]", Arrays.toString(WorklistToolbox.getPrevNextStudies(session("cGr=7.5&cGr=7.1&cGr=7.9"), "cGr", p7)));
        assertNull(WorklistToolbox.getPrevNextStudies(session("cGr=7.5"), "cGr", p7));
        String pn = "cGr=7.1&cPrevNext=true&PrevNextContext=7.2&isPrev=";
        // Around context 7.2, the previous study is 7.1. The next is 7.6, because 7.5 is filtered
        // out.
        assertEquals("[7.1]", Arrays.toString(WorklistToolbox.getPrevNextStudies(session(pn + "true"), "cGr", p7)));
        assertEquals("[7.6]", Arrays.toString(WorklistToolbox.getPrevNextStudies(session(pn + "false"), "cGr", p7)));
        // A context that the filter excludes gives null.
        assertNull(WorklistToolbox.getPrevNextStudies(session(pn.replace("7.2", "7.5") + "false"), "cGr", p7));

        WorklistResult one = StudyToolbox.getSingleStudyResult(session(""), "7.2");
        one.next();
        assertEquals("7.2", one.getIncrementalContext().toString());
        List<String> priors = new ArrayList<String>();
        for (SingleRowResult s : one.expandRow(session(""), true)) {
            priors.add(s.getRowID());
        }
        // Expansion yields the older studies 7.6 and 7.7, not the newer 7.1 or 7.5.
        assertEquals("[7.6, 7.7]", priors.toString());
    }

    /** Study values, the changed flag, and the prior retrieve configuration read again when changed. */
    @Test
    public void studyValuesAndConfig() throws Exception {
        // TreeMap fixes the key order. 7.9 is absent. 7.2 maps to empty properties because its
        // OHUB is NULL.
        assertEquals("{7.1={OHUB=A}, 7.2={}}", new TreeMap<String, Properties>(
            StudyToolbox.getStudyProperties(new String[] { "OHUB" }, session(""), new String[] { "7.1", "7.2", "7.9" })).toString());
        assertTrue(IMTypeCHGD.isIndicatedAsChanged("7.1"));
        assertFalse(IMTypeCHGD.isIndicatedAsChanged("7.2"));
        // Splits the comma lists and keeps the first DATE only, in first-seen order.
        assertArrayEquals(new String[] { "DATE", "PANM", "SYUI" }, TableParams.decomposeFields(new String[] { "DATE,PANM", "SYUI,DATE" }));

        File cfg = new File(TestEnv.HOME, "priorretrieve.cfg");
        Files.write(cfg.toPath(), "Fields=SYUI,MODY\nNumberOfPriors=2\n".getBytes());
        PriorRetrieveConfigReader reader = new PriorRetrieveConfigReader(cfg.getPath());
        reader.checkAndLoad();
        assertEquals(2, reader.getConfiguration().getNumberOfPriors());
        assertEquals("[SYUI, MODY]", Arrays.toString(reader.getConfiguration().getFields()));
        long t = cfg.lastModified();
        Files.write(cfg.toPath(), "NumberOfPriors=3\n".getBytes());
        // Putting back the old modification time hides the new content, so the next check keeps 2
        // priors.
        cfg.setLastModified(t);
        reader.checkAndLoad();
        assertEquals(2, reader.getConfiguration().getNumberOfPriors());
        // Only a changed modification time makes the reader reload.
        cfg.setLastModified(t + 2000);
        reader.checkAndLoad();
        assertEquals(3, reader.getConfiguration().getNumberOfPriors());
    }
}
