package mellevex.tables;

/**
 * Maps the field codes of a table (SYUI, ACCN, PAID, DATE, ...) to the columns of the database
 * table it reads.
 */
public abstract class FieldManager {

    /** The database table the fields are read from, or null when there is none. */
    public abstract String getTable();

    /** The column of a field code in the table, or null when the table has no such field. */
    public abstract String getDbName(String code);

    /**
     * A fixed condition on the table's rows, as an SQL part starting with " and ", or "" when all
     * rows belong to it.
     */
    public String getCondition() {
        // select appends this right after "where 1=1", so "" keeps every row.
        return "";
    }
}
