package mellevex.tables;

import mellevex.http.IMRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * The parameters of a table query. Sorts, page and page size each have a default; a value set
 * explicitly wins, then the value the request gives (cSorts as a comma list, cPage, cPageSize),
 * then the default.
 * Filters map a field code to a value: the two-quote value "" stands for an empty (or null) field,
 * and ';' separates a list of values of which one must match.
 * Sorts are field codes prefixed with d_ (descending) or a_ (ascending). A page size of -1 means
 * all rows.
 */
public class TableParams {

    String[] m_defaultFields = new String[0];

    /**
     * Null until set explicitly or by the request. getSort then falls back to m_defaultSort.
     */
    String[] m_sort;

    String[] m_defaultSort = new String[0];

    /**
     * Null means not given, and getPage falls back to m_defaultPage (1).
     */
    Integer m_page;

    int m_defaultPage = 1;

    /**
     * Null means not given. The default of -1 then gives all rows.
     */
    Integer m_pageSize;

    int m_defaultPageSize = -1;

    Properties m_filters = new Properties();

    /** Names of the further request parameters that belong to the table's state. */
    String[] m_extraParams;

    boolean m_calcOnDemand;

    /**
     * Parts are appended in call order. m_conditionParams must list the values in the same order
     * as the '?' they fill.
     */
    StringBuilder m_condition = new StringBuilder();

    List<String> m_conditionParams = new ArrayList<String>();

    public TableParams() {
    }

    /**
     * Parameters that take the request's cSorts, cPage and cPageSize (when it gives them) over
     * the defaults. A null request gives none.
     */
    public TableParams(IMRequest request) {
        if (request == null) {
            return;
        }
        String sorts = request.getVal("cSorts");
        if (sorts != null) {
            // One request value may hold several sorts: "d_DATE,a_PANM" gives {d_DATE, a_PANM}.
            m_sort = decomposeFields(new String[] { sorts });
        }
        if (request.getVal("cPage") != null) {
            // A value that is not a whole number throws NumberFormatException here.
            m_page = Integer.valueOf(request.getVal("cPage"));
        }
        if (request.getVal("cPageSize") != null) {
            m_pageSize = Integer.valueOf(request.getVal("cPageSize"));
        }
    }

    /**
     * Splits field values that each may list several comma-separated codes into single codes,
     * in order and without duplicates: {"DATE,PANM", "SYUI,DATE"} gives {DATE, PANM, SYUI}.
     */
    public static String[] decomposeFields(String[] fields) {
        // LinkedHashSet keeps each code at its first position and drops later repeats.
        LinkedHashSet<String> out = new LinkedHashSet<String>();
        for (String f : fields) {
            // Commas and spaces both separate codes, and empty pieces vanish: "DATE, ,PANM" gives
            // {DATE, PANM}.
            StringTokenizer tok = new StringTokenizer(f, ", ");
            while (tok.hasMoreTokens()) {
                out.add(tok.nextToken());
            }
        }
        return out.toArray(new String[out.size()]);
    }

    public void setDefaultFields(String[] fields) {
        m_defaultFields = fields;
    }

    /**
     * Only the default fields are returned. The request does not change them.
     */
    public String[] getFields() {
        return m_defaultFields;
    }

    public void setSort(String[] sort) {
        m_sort = sort;
    }

    public void setDefaultSort(String[] sort) {
        m_defaultSort = sort;
    }

    public String[] getSort() {
        return m_sort != null ? m_sort : m_defaultSort;
    }

    public void setDefaultPage(int page) {
        m_defaultPage = page;
    }

    public int getPage() {
        return m_page != null ? m_page : m_defaultPage;
    }

    public void setPageSize(int pageSize) {
        m_pageSize = pageSize;
    }

    public void setDefaultPageSize(int pageSize) {
        m_defaultPageSize = pageSize;
    }

    public int getPageSize() {
        return m_pageSize != null ? m_pageSize : m_defaultPageSize;
    }

    public void setFilters(Properties filters) {
        m_filters = filters;
    }

    public Properties getFilters() {
        return m_filters;
    }

    public void setExtraParams(String[] extraParams) {
        m_extraParams = extraParams;
    }

    /**
     * The result is computed when first asked for (generateResult or next), not when it is
     * built.
     */
    public void setCalcOnDemand() {
        m_calcOnDemand = true;
    }

    public boolean isCalcOnDemand() {
        return m_calcOnDemand;
    }

    /**
     * Adds a fixed condition on the table's own columns: an SQL part starting with " and ", whose
     * '?' take the given values.
     */
    protected void addCondition(String sql, String... params) {
        m_condition.append(sql);
        // Values are added in call order, matching the order of the '?' in the appended SQL.
        m_conditionParams.addAll(Arrays.asList(params));
    }

    public String getCondition() {
        return m_condition.toString();
    }

    public List<String> getConditionParams() {
        return m_conditionParams;
    }
}
