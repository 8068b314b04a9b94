package mellevex.tables;

import java.util.Collections;
import java.util.List;

/**
 * A result of one row, such as one study a worklist row expands to. Its row ID names the row
 * (the study UID).
 */
public class SingleRowResult extends Result {

    String m_rowID;

    public SingleRowResult(String rowID, String[] fields, String[] values) {
        m_rowID = rowID;
        m_fields = fields;
        // Always exactly one row. singletonList keeps the values array itself and cannot grow.
        m_rows = Collections.singletonList(values);
    }

    public String getRowID() {
        return m_rowID;
    }

    @Override
    protected List<String[]> compute() {
        return m_rows;
    }
}
