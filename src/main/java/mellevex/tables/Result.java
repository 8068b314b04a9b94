package mellevex.tables;

import mellevex.util.Helper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rows of a table query, read one at a time with next(). Values are read by field code. The
 * rows are computed once (generateResult, or the first next()) and held, so reset() can start
 * over.
 */
public abstract class Result {

    /** The field codes of the row values, in order. */
    protected String[] m_fields = new String[0];

    /** The rows, null until generated. */
    protected List<String[]> m_rows;

    /** Index of the current row, -1 before the first. */
    protected int m_pos = -1;

    /** Computes the rows; sets m_fields to the codes of their values. */
    protected abstract List<String[]> compute() throws SQLException;

    /**
     * Computes the rows and goes before the first. On an error the result is empty and false is
     * returned.
     */
    public synchronized boolean generateResult() {
        // Moving before the first row lets a repeated generation start over.
        m_pos = -1;
        try {
            m_rows = compute();
            return true;
        } catch (SQLException e) {
            Helper.ERRORLOG("Query failed: " + e.getMessage());
            // An empty list, not null, so next() returns false instead of querying again.
            m_rows = new ArrayList<String[]>();
            return false;
        }
    }

    /** Moves to the next row; false after the last. */
    public boolean next() {
        // A result first read through next() computes its rows once here; a failed query is not
        // retried.
        if (m_rows == null) {
            generateResult();
        }
        if (m_pos + 1 >= m_rows.size()) {
            // Parks past the end, so getValue returns null after the last row.
            m_pos = m_rows.size();
            return false;
        }
        m_pos++;
        return true;
    }

    /** The field codes of the row values. */
    public String[] getFields() {
        return m_fields;
    }

    /** Goes back before the first row. */
    public void reset() {
        m_pos = -1;
    }

    /** The value of a field of the current row; null when empty or not a field of this result. */
    public String getValue(String code) {
        // m_fields is set by compute, so any code reads as null until the rows exist.
        int i = Arrays.asList(m_fields).indexOf(code);
        if (i < 0 || m_rows == null || m_pos < 0 || m_pos >= m_rows.size()) {
            return null;
        }
        return m_rows.get(m_pos)[i];
    }

    public String getValue(String code, String def) {
        String value = getValue(code);
        return value == null ? def : value;
    }

    /** Drops the rows; the result is empty afterwards. */
    public void close() {
        // An empty list rather than null, so next() does not compute again.
        m_rows = new ArrayList<String[]>();
        m_pos = -1;
    }
}
