package mellevex.imtables;

import mellevex.imsession.IMSession;
import mellevex.tables.SingleRowResult;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;

import java.util.ArrayList;
import java.util.List;

/**
 * A user's worklist (table parameters WorklistTableParams). A row can be expanded to the other
 * studies of its patient.
 */
public class WorklistResult extends DBLDSWrapperSqlResult {

    /** Expansion mode: the patient's other studies in the worklist. */
    public static final int EXP_LOCAL = 0;

    /** Expansion mode: the patient's other studies in the worklist and the archive table. */
    public static final int EXP_ALL = 1;

    final boolean m_expandable;

    /**
     * Local expansion by default; setExpMode(EXP_ALL) adds the archive table.
     */
    int m_expMode = EXP_LOCAL;

    /**
     * @param expandable whether rows expand to the patient's other studies (else to none)
     * @param incremental whether the result continues from the table parameters' incremental
     *            position (else it has all rows)
     */
    public WorklistResult(IMSession is, TableDescriptor td, boolean expandable, boolean incremental) {
        // The position and direction come from WorklistTableParams, so the table parameters must
        // be of that class or the cast throws ClassCastException. When not incremental, null
        // starts from the first row.
        super(td, incremental ? ((WorklistTableParams) td.getTableParams()).getIncremental() : null,
            ((WorklistTableParams) td.getTableParams()).isBackwards());
        m_expandable = expandable;
    }

    public int getExpMode() {
        return m_expMode;
    }

    public void setExpMode(int expMode) {
        m_expMode = expMode;
    }

    /**
     * The other studies of the current row's patient (see RelevantResult), newest first, each as
     * a row of this result's fields whose row ID is its study UID; from the archive table too
     * when the expansion mode is EXP_ALL.
     *
     * @param priorsOnly only the studies dated before the row's study
     */
    public SingleRowResult[] expandRow(IMSession is, boolean priorsOnly) {
        List<SingleRowResult> rows = new ArrayList<SingleRowResult>();
        // A result that is not expandable gives an empty array, never null.
        if (m_expandable) {
            String date = getValue("DATE");
            TableParams tp = new TableParams();
            // The expanded rows read the same fields as this result, sorted newest first.
            tp.setDefaultFields(m_fields);
            tp.setDefaultSort(new String[] { "d_DATE" });
            RelevantResult rr = new RelevantResult(m_td.getFieldManager(), tp, RelevantResult.METHOD_PRIORS,
                m_fields, is, getValue("SYUI"), is.regID, m_expMode == EXP_LOCAL);
            while (rr.next()) {
                String d = rr.getValue("DATE");
                // Dates compare as text, so they order correctly only in one fixed-width format. A
                // missing date on either side drops the study from a priors-only list.
                if (priorsOnly && (d == null || date == null || d.compareTo(date) >= 0)) {
                    continue;
                }
                String[] values = new String[rr.getFields().length];
                for (int i = 0; i < values.length; i++) {
                    values[i] = rr.getValue(rr.getFields()[i]);
                }
                rows.add(new SingleRowResult(rr.getValue("SYUI"), rr.getFields(), values));
            }
        }
        return rows.toArray(new SingleRowResult[rows.size()]);
    }
}
