package mellevex.imtables;

import mellevex.tables.SQLResult;
import mellevex.tables.TableDescriptor;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A study table query that can continue from a row: given the position of a row, the result is
 * the rows after it (or, backwards, the rows before it, nearest first). The rows must have the
 * field SYUI.
 */
public class DBLDSWrapperSqlResult extends SQLResult {

    /**
     * The position of a row in a study table query: the row of its study. Its text form, the
     * study UID, is read back by parse.
     */
    public static class IncrementalContext {

        final String m_study;

        public IncrementalContext(String study) {
            m_study = study;
        }

        public static IncrementalContext parse(String text) {
            return new IncrementalContext(text);
        }

        public String getStudy() {
            return m_study;
        }

        @Override
        public String toString() {
            return m_study;
        }
    }

    final IncrementalContext m_start;

    final boolean m_backwards;

    /**
     * @param start the position to continue from, or null for all rows; no row when its study is
     *            not among them
     */
    public DBLDSWrapperSqlResult(TableDescriptor td, IncrementalContext start, boolean backwards) {
        super(td);
        m_start = start;
        m_backwards = backwards;
    }

    @Override
    protected List<String[]> compute() throws SQLException {
        List<String[]> rows = super.compute();
        if (m_start == null) {
            return rows;
        }
        // This is -1 when SYUI is not among the fields, and reading a row with it then throws.
        int syui = Arrays.asList(m_fields).indexOf("SYUI");
        int p = 0;
        // Linear search for the first row of the start study.
        while (p < rows.size() && !m_start.getStudy().equals(rows.get(p)[syui])) {
            p++;
        }
        // A start study that is not among the rows gives an empty list, not all rows.
        if (p == rows.size()) {
            return new ArrayList<String[]>();
        }
        // The start row itself is never included. With rows s1 to s5 and start s3, forwards gives
        // s4,s5 and backwards gives s2,s1.
        if (m_backwards) {
            List<String[]> before = new ArrayList<String[]>(rows.subList(0, p));
            Collections.reverse(before);
            return before;
        }
        // This is a copy, so the result does not depend on the list from super.compute.
        return new ArrayList<String[]>(rows.subList(p + 1, rows.size()));
    }

    /** The position of the current row. */
    public IncrementalContext getIncrementalContext() {
        return new IncrementalContext(getValue("SYUI"));
    }
}
