package mellevex.imtables;

import mellevex.http.tabs.TabBean;
import mellevex.imsession.IMSession;
import mellevex.imtables.studygrouper.StudyGrouper;
import mellevex.imtables.studygrouper.StudyGrouper.IMLinkedHashSet;
import mellevex.jsputil.StudyFinder;
import mellevex.tables.FieldManager;
import mellevex.tables.Result;
import mellevex.tables.SQLResult;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * The studies relevant to a reference study: those of its patient (the same PAID), from the
 * worklist (not deleted; record source LOCAL) and, unless local only, from the archive table
 * (record source ARCHIVE for a location "@<device>", QR for "<qrserver>@<device>", with the
 * location in RSRC). A study is listed once: from the worklist when it is there, else from its
 * first location in RSRC order. The rows are filtered, sorted and paged by the table parameters
 * and grouped into study groups (StudyGrouper: one group per date).
 */
public class RelevantResult extends Result {

    /** Method: every study of the patient, the reference study included. */
    public static final int METHOD_ALL = 1;

    /** Method: the patient's studies other than the reference study. */
    public static final int METHOD_PRIORS = 2;

    /** The fields that make studies relevant to each other. */
    static final String[] RELEV_FIELDS = { "PAID" };

    final FieldManager m_fm;

    final TableParams m_tp;

    final int m_method;

    final String[] m_resultFields;

    final String m_study;

    final boolean m_localOnly;

    /**
     * Empty until compute runs; compute replaces it on every run.
     */
    List<IMLinkedHashSet<String>> m_groups = new ArrayList<IMLinkedHashSet<String>>();

    /**
     * Computes the result at once unless the table parameters are calc-on-demand.
     *
     * @param fm the field manager of the worklist
     * @param method METHOD_ALL or METHOD_PRIORS
     * @param fields fields to read besides those of the table parameters
     * @param user the user the list is for; every study of the patient is relevant to any user
     */
    public RelevantResult(FieldManager fm, TableParams tp, int method, String[] fields,
            IMSession is, String study, String user, boolean localOnly) {
        m_fm = fm;
        m_tp = tp;
        m_method = method;
        m_resultFields = fields;
        m_study = study;
        m_localOnly = localOnly;
        if (!tp.isCalcOnDemand()) {
            // On calc-on-demand nothing is read here; generateResult or getStudyGroups computes
            // the rows and groups later.
            generateResult();
        }
    }

    public static String[] getRelevFields() {
        // A copy, so callers cannot change the shared relevance fields.
        return RELEV_FIELDS.clone();
    }

    /** A filter on the relevance fields for the studies relevant to the current row of r. */
    public static Properties createRelevFilter(Result r) {
        Properties filter = new Properties();
        for (String f : RELEV_FIELDS) {
            String value = r.getValue(f);
            // Properties takes no null values, so a missing or empty value filters on
            // SQLResult.EMPTY instead of being dropped.
            filter.setProperty(f, value == null || value.isEmpty() ? SQLResult.EMPTY : value);
        }
        return filter;
    }

    /** The values of the relevance fields of the current row of r, in getRelevFields order. */
    public static String[] createRelevValues(Result r) {
        String[] values = new String[RELEV_FIELDS.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = r.getValue(RELEV_FIELDS[i]);
        }
        return values;
    }

    /**
     * Reads the rows and sets m_fields and m_groups. Returns an empty list when the reference
     * study is found in neither table.
     */
    @Override
    protected List<String[]> compute() throws SQLException {
        // The archive table is read only when the caller allows it and TabBean reports an archive.
        boolean archive = !m_localOnly && TabBean.hasArchive();
        LinkedHashSet<String> fields = new LinkedHashSet<String>(Arrays.asList(m_tp.getFields()));
        fields.addAll(Arrays.asList(m_resultFields));
        // SYUI, DATE and RSRC are always selected, because the de-duplication, the grouping and
        // the LOCAL-first order below depend on them.
        fields.addAll(Arrays.asList("SYUI", "DATE", "RSRC"));
        m_fields = SQLResult.selectFields(fields.toArray(new String[fields.size()]), m_tp.getSort());
        // Reset here so a second run does not keep the groups of an earlier one.
        m_groups = new ArrayList<IMLinkedHashSet<String>>();

        // The reference study's patient, from the worklist, else from the archive table.
        TableParams refParams = new TableParams();
        // The reference lookup reads only the relevance fields of the row with the reference study
        // UID.
        refParams.setDefaultFields(RELEV_FIELDS);
        refParams.getFilters().setProperty("SYUI", m_study);
        TableDescriptor td = new TableDescriptor();
        td.setTableParams(refParams);
        td.setFieldManager(m_fm);
        Result ref = new SQLResult(td);
        boolean found = ref.next();
        if (!found && archive) {
            // The reference study may exist only in the archive table.
            td.setFieldManager(StudyFinder.ARFM_AUTO);
            ref = new SQLResult(td);
            found = ref.next();
        }
        if (!found) {
            // Unknown reference study: no rows, and the groups stay empty.
            return new ArrayList<String[]>();
        }

        Properties filters = new Properties();
        filters.putAll(m_tp.getFilters());
        filters.putAll(createRelevFilter(ref));
        // Only the worklist part excludes deleted studies (STDE=no); the archive part gets the
        // filters without it.
        Properties local = (Properties) filters.clone();
        local.setProperty("STDE", "no");
        // params collects the bind values of both selects in the order they are built, so the
        // worklist select must come first.
        List<String> params = new ArrayList<String>();
        StringBuilder sql = SQLResult.select(m_fm, m_fields, local, params);
        if (archive) {
            sql.append(" union all ").append(SQLResult.select(StudyFinder.ARFM_AUTO, m_fields, filters, params));
        }
        String order = SQLResult.orderBy(m_fields, m_tp.getSort());
        // RSRC as a 1-based column position for ORDER BY; for example, fields {SYUI, DATE, RSRC}
        // give 3.
        int rsrc = Arrays.asList(m_fields).indexOf("RSRC") + 1;
        // RSRC is the last sort key, ascending with nulls first. Among rows equal on the table
        // sorts, the worklist row (RSRC null) therefore comes first, then the locations in RSRC
        // order. With no other sort the clause has to start with " order by ".
        sql.append(order).append(order.isEmpty() ? " order by " : ", ").append(rsrc).append(" asc nulls first");

        int syui = Arrays.asList(m_fields).indexOf("SYUI");
        int date = Arrays.asList(m_fields).indexOf("DATE");
        Set<String> listed = new HashSet<String>();
        List<String[]> rows = new ArrayList<String[]>();
        for (String[] row : SQLResult.query(sql.toString(), params, m_fields.length)) {
            // The first row of each study UID wins, so the order above decides which copy is
            // listed. Under METHOD_PRIORS the reference study is marked as listed and then
            // dropped.
            if (listed.add(row[syui]) && !(m_method == METHOD_PRIORS && m_study.equals(row[syui]))) {
                rows.add(row);
            }
        }
        int size = m_tp.getPageSize();
        if (size >= 0) {
            // Pages are 1-based, and page 0 or less counts as page 1; a negative page size means
            // no paging. Example: page 3 with size 10 gives rows 20 to 29. from is clamped, so a
            // page past the end is empty.
            int from = Math.min(rows.size(), (Math.max(m_tp.getPage(), 1) - 1) * size);
            rows = new ArrayList<String[]>(rows.subList(from, Math.min(rows.size(), from + size)));
        }
        // Groups are built from the paged rows only.
        StudyGrouper grouper = new StudyGrouper();
        for (String[] row : rows) {
            grouper.add(row[syui], row[date]);
        }
        m_groups = grouper.getGroups();
        return rows;
    }

    /** LOCAL, ARCHIVE or QR: where the current row's study is. */
    public String getRecordSource() {
        String rsrc = getValue("RSRC");
        // Worklist rows have RSRC null; archive rows hold "@<device>" and query/retrieve rows hold
        // "<qrserver>@<device>".
        return rsrc == null ? "LOCAL" : rsrc.startsWith("@") ? "ARCHIVE" : "QR";
    }

    /** The study groups of the rows (see StudyGrouper). */
    public List<IMLinkedHashSet<String>> getStudyGroups() {
        // On calc-on-demand the first call computes the rows and the groups together.
        if (m_rows == null) {
            generateResult();
        }
        return m_groups;
    }
}
