package mellevex.imtables;

/**
 * A condition on the columns of the study table, as an SQL part starting with " and ", e.g.
 * " and NUMOFIMG>0 and MAINST>=0".
 */
public class QueryPart {

    final String m_sql;

    public QueryPart(String sql) {
        // The text is appended as it is, so it must start with " and ".
        m_sql = sql;
    }

    public String getSQL() {
        return m_sql;
    }
}
