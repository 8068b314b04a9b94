package mellevex.imtables;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.tables.SQLResult;
import mellevex.tables.TableDescriptor;

/**
 * A query on the archive table, whose rows carry the study's location in RSRC.
 */
public class ArchivesResult extends SQLResult {

    /**
     * @param is the session the query runs for; the archive table is the same for every user
     * @throws IMException when the field manager names no archive table (ARCHIVETBL unset)
     */
    public ArchivesResult(TableDescriptor td, IMSession is) throws IMException {
        super(td);
        // Java requires super(td) first, so an unset ARCHIVETBL is refused only after the base is
        // built.
        if (td.getFieldManager().getTable() == null) {
            throw new IMException("This device has no archive table.");
        }
    }
}
