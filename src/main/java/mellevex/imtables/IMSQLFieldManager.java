package mellevex.imtables;

/**
 * Field manager of the worklist query, named by the tables whose data the worklist shows. The
 * query reads the first table (the study table); the others (objects, reports) only feed columns
 * of it (NUMOFIMG, ...), so their own columns are no fields here.
 */
public class IMSQLFieldManager extends IMBaseFieldManager {

    /**
     * @param fieldsTable the field table (code -> column)
     * @param typesTable the table of field types; not read, as values are read and compared as
     *            text
     * @param tables the study table, then the tables that feed it
     */
    public IMSQLFieldManager(String fieldsTable, String typesTable, String[] tables) {
        // Only tables[0] is passed on, so the array needs at least one entry; an empty array
        // throws ArrayIndexOutOfBoundsException.
        super(fieldsTable, tables[0]);
    }
}
