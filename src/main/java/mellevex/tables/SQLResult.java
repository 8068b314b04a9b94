package mellevex.tables;

import mellevex.imsession.IMEnv;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * A table query on the database: the fields of the table parameters (plus the sorted ones) from
 * the field manager's table, limited by its filters and conditions, sorted and paged. The query
 * runs when the result is generated, not when it is built, so it can run in another thread
 * (ResultCollectorThread).
 */
public class SQLResult extends Result {

    /** Filter value that stands for an empty or null field. */
    public static final String EMPTY = "\"\"";

    protected TableDescriptor m_td;

    public SQLResult(TableDescriptor td) {
        m_td = td;
    }

    @Override
    protected List<String[]> compute() throws SQLException {
        FieldManager fm = m_td.getFieldManager();
        TableParams tp = m_td.getTableParams();
        // Sort codes outside the fields are selected too, so order by can refer to them by
        // position. m_fields is set before the query, so getValue matches the columns.
        m_fields = selectFields(tp.getFields(), tp.getSort());
        List<String> params = new ArrayList<String>();
        StringBuilder sql = select(fm, m_fields, tp.getFilters(), params);
        // The condition's parameters follow the filter parameters, matching where their
        // placeholders fall in the SQL.
        sql.append(tp.getCondition());
        params.addAll(tp.getConditionParams());
        sql.append(orderBy(m_fields, tp.getSort()));
        int pageSize = tp.getPageSize();
        // A negative page size disables paging. With page size 50 and page 3 this gives limit 50
        // offset 100; a page below 1 counts as 1.
        if (pageSize >= 0) {
            sql.append(" limit " + pageSize + " offset " + (Math.max(tp.getPage(), 1) - 1) * pageSize);
        }
        return query(sql.toString(), params, m_fields.length);
    }

    /** The fields, followed by the codes of the sorts that are not among them. */
    public static String[] selectFields(String[] fields, String[] sorts) {
        LinkedHashSet<String> out = new LinkedHashSet<String>(Arrays.asList(fields));
        for (String s : sorts) {
            out.add(sortCode(s));
        }
        return out.toArray(new String[out.size()]);
    }

    static String sortCode(String sort) {
        // "d_DATE" becomes DATE descending and "a_DATE" DATE ascending. A code without a prefix
        // sorts ascending.
        return sort.startsWith("d_") || sort.startsWith("a_") ? sort.substring(2) : sort;
    }

    /** The column of a code, or a null value when the table has no such field. */
    static String column(FieldManager fm, String code) {
        String column = fm.getDbName(code);
        // An unknown code still takes a column slot, so positions stay aligned; as a filter it
        // compares that null.
        return column == null ? "cast(null as varchar)" : column;
    }

    /**
     * "select <columns of the fields> from <table> where 1=1" with the field manager's condition
     * and the filters; the filter values are added to params.
     */
    public static StringBuilder select(FieldManager fm, String[] fields, Properties filters,
            List<String> params) {
        StringBuilder sql = new StringBuilder("select ");
        for (int i = 0; i < fields.length; i++) {
            sql.append(i > 0 ? ", " : "").append(column(fm, fields[i]));
        }
        // "where 1=1" lets the condition and every filter start with " and ".
        sql.append(" from ").append(fm.getTable()).append(" where 1=1").append(fm.getCondition());
        for (String code : filters.stringPropertyNames()) {
            String col = column(fm, code);
            String value = filters.getProperty(code);
            StringTokenizer tok = new StringTokenizer(value, ";");
            // EMPTY, an empty value or one of only ";" (like ";;") matches rows where the field is
            // null or empty.
            if (EMPTY.equals(value) || !tok.hasMoreTokens()) {
                sql.append(" and (" + col + " is null or cast(" + col + " as varchar)='')");
            } else {
                sql.append(" and " + col + " in (");
                for (int i = 0; tok.hasMoreTokens(); i++) {
                    sql.append(i > 0 ? ", ?" : "?");
                    // Each token is bound as a parameter: "a;b" gives "in (?, ?)" with a and b.
                    params.add(tok.nextToken());
                }
                sql.append(")");
            }
        }
        return sql;
    }

    /** " order by <positions>" of the sorts among the fields, or "" without sorts. */
    public static String orderBy(String[] fields, String[] sorts) {
        StringBuilder sql = new StringBuilder();
        for (String s : sorts) {
            // Positions are 1-based: fields {SYUI, DATE} and sort "d_DATE" give " order by 2
            // desc". compute passes fields from selectFields, so every sort is found.
            int pos = Arrays.asList(fields).indexOf(sortCode(s)) + 1;
            sql.append(sql.length() == 0 ? " order by " : ", ")
                .append(pos).append(s.startsWith("d_") ? " desc" : " asc");
        }
        return sql.toString();
    }

    /** Runs a query and reads its first columns as text. */
    public static List<String[]> query(String sql, List<String> params, int columns)
            throws SQLException {
        IMEnv.debugLog("SQLResult: " + sql + " " + params);
        List<String[]> rows = new ArrayList<String[]>();
        try (PreparedStatement ps = IMEnv.getDB().prepareStatement(sql)) {
            for (int i = 0; i < params.size(); i++) {
                // Parameters are bound in list order, matching the placeholder order.
                ps.setString(i + 1, params.get(i));
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String[] row = new String[columns];
                    for (int i = 0; i < columns; i++) {
                        // Every value is read as text, and SQL NULL comes back as null.
                        row[i] = rs.getString(i + 1);
                    }
                    rows.add(row);
                }
            }
        }
        return rows;
    }
}
