package mellevex.imtables;

import mellevex.imsession.IMEnv;
import mellevex.tables.FieldManager;
import mellevex.util.Helper;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Field manager of a database table: the field table (Dcfields) maps each field code to a column
 * name, and a code is a field of the table when the table has that column. Both are read once,
 * when first needed.
 */
public class IMBaseFieldManager extends FieldManager {

    /** The field table that staticGetDbName reads. */
    static final String FIELDS_TABLE = "Dcfields";

    /** Field table name -> (code -> column), read once each. */
    static final Map<String, Map<String, String>> FIELD_TABLES = new HashMap<String, Map<String, String>>();

    final String m_fieldsTable;

    final String m_table;

    Map<String, String> m_dbNames;

    public IMBaseFieldManager(String fieldsTable, String table) {
        m_fieldsTable = fieldsTable;
        m_table = table;
    }

    /** The column of a code in the field table Dcfields; null when it has none. */
    public static String staticGetDbName(String code) {
        return readFieldTable(FIELDS_TABLE).get(code);
    }

    static synchronized Map<String, String> readFieldTable(String fieldsTable) {
        // Static and synchronized, so each field table is read by only one thread at a time.
        Map<String, String> codes = FIELD_TABLES.get(fieldsTable);
        if (codes == null) {
            codes = new HashMap<String, String>();
            try (Statement st = IMEnv.getDB().createStatement();
                    ResultSet rs = st.executeQuery("select CODE, DBNAME from " + fieldsTable)) {
                while (rs.next()) {
                    codes.put(rs.getString(1), rs.getString(2));
                }
                // Cached only after a complete read. After an SQLException the partial map is
                // returned uncached, and the next call reads again.
                FIELD_TABLES.put(fieldsTable, codes);
            } catch (SQLException e) {
                Helper.ERRORLOG("Cannot read field table " + fieldsTable + ": " + e.getMessage());
            }
        }
        return codes;
    }

    /** The column names of a table in upper case; none when it does not exist. */
    static Set<String> readColumns(String table) {
        Set<String> columns = new HashSet<String>();
        try (Statement st = IMEnv.getDB().createStatement();
                ResultSet rs = st.executeQuery("select * from " + table + " where 1=0")) {
            ResultSetMetaData md = rs.getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                // Upper case, so the match in getDbName ignores the case of column names.
                columns.add(md.getColumnName(i).toUpperCase());
            }
        } catch (SQLException e) {
            // A missing or unreadable table gives an empty set, and then no code maps to a column.
            Helper.ERRORLOG("Cannot read the columns of " + table + ": " + e.getMessage());
        }
        return columns;
    }

    @Override
    public String getTable() {
        return m_table;
    }

    @Override
    public synchronized String getDbName(String code) {
        // Computed once per manager, so later changes to the table or field table are not seen.
        if (m_dbNames == null) {
            m_dbNames = new HashMap<String, String>();
            Set<String> columns = readColumns(m_table);
            for (Map.Entry<String, String> e : readFieldTable(m_fieldsTable).entrySet()) {
                if (columns.contains(e.getValue().toUpperCase())) {
                    // Keeps the field table's spelling of the column, not the upper-case one.
                    m_dbNames.put(e.getKey(), e.getValue());
                }
            }
        }
        return m_dbNames.get(code);
    }
}
