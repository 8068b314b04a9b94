package mellevex.imtables;

import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.tables.TableParams;

/**
 * The table parameters of a user's worklist: the studies of the study table that are not
 * deleted; for a user who is no administrator only those of no access group (AGROUP null) or of
 * one of the user's groups in the access table. Sorted by date, newest first, then study UID,
 * unless the request (cSorts) says otherwise; not paged unless it asks to.
 */
public class WorklistTableParams extends TableParams {

    DBLDSWrapperSqlResult.IncrementalContext m_incremental;

    boolean m_backwards;

    public WorklistTableParams(IMSession is, String user, boolean admin) {
        super(is.imRequest);
        setDefaultFields(new String[] { "SYUI", "ACCN", "PAID", "PANM", "DATE", "MODY", "STAT", "NIMG" });
        setDefaultSort(new String[] { "d_DATE", "a_SYUI" });
        // Deleted studies are always left out, for administrators too.
        addCondition(" and Dcstudy_D='no'");
        if (!admin) {
            // The user name is bound as a parameter; the access table name comes from the
            // environment. Studies without an access group are visible to every user.
            addCondition(" and (AGROUP is null or AGROUP in (select AGROUP from "
                + IMEnvBase.getEnv("ACCESSTBL") + " where USERNAME=?))", user);
        }
    }

    /** Limits the worklist further by a condition on the study table. */
    public void setQueryPart(QueryPart queryPart) {
        // Conditions add up, so each call narrows the worklist further.
        addCondition(queryPart.getSQL());
    }

    /**
     * The worklist continues after the row of this position (null: from the first row).
     */
    public void setIncremental(DBLDSWrapperSqlResult.IncrementalContext position) {
        // Forward is the default direction.
        setIncremental(position, false);
    }

    /**
     * The worklist continues after the row of this position, or, backwards, with the rows before
     * it from the nearest on.
     */
    public void setIncremental(DBLDSWrapperSqlResult.IncrementalContext position, boolean backwards) {
        m_incremental = position;
        m_backwards = backwards;
    }

    public DBLDSWrapperSqlResult.IncrementalContext getIncremental() {
        return m_incremental;
    }

    public boolean isBackwards() {
        return m_backwards;
    }
}
