package mellevex.jsputil;

import mellevex.http.IMRequest;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.DBLDSWrapperSqlResult;
import mellevex.imtables.QueryPart;
import mellevex.imtables.WorklistResult;
import mellevex.imtables.WorklistTableParams;
import mellevex.tables.TableDescriptor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Worklist helpers of the pages.
 */
public class WorklistToolbox {

    /**
     * The studies a request opens, limited by a condition on the study table; null when there is
     * none.
     * For a prev/next request (cPrevNext=true with PrevNextContext, the position of the study
     * shown, and isPrev) it is the neighbour of that study in the user's worklist that meets the
     * condition: the one before it when isPrev is true, else the one after it.
     * Otherwise it is the studies named by the request parameter param that are in the study
     * table and meet the condition, in request order.
     */
    public static String[] getPrevNextStudies(IMSession is, String param, QueryPart queryPart) throws SQLException {
        IMRequest req = is.imRequest;
        List<String> studies = new ArrayList<String>();
        String position = req.getVal("PrevNextContext");
        // Both cPrevNext "true" and a PrevNextContext are needed. Otherwise the request parameter
        // is used, even when cPrevNext is "true".
        if ("true".equals(req.getVal("cPrevNext")) && position != null) {
            // Makes sure FIELD_MANAGER exists before it is read below.
            GetpbsToolbox.checkAndCreateFieldManager();
            WorklistTableParams tp = new WorklistTableParams(is, new Defs(is, null).getFilterUser(), is.hasRight("A"));
            tp.setQueryPart(queryPart);
            // Only isPrev "true" selects the previous study; any other value selects the next.
            tp.setIncremental(DBLDSWrapperSqlResult.IncrementalContext.parse(position), "true".equals(req.getVal("isPrev")));
            TableDescriptor td = new TableDescriptor();
            td.setFieldManager(GetpbsToolbox.FIELD_MANAGER);
            td.setTableParams(tp);
            WorklistResult wr = new WorklistResult(is, td, false, true);
            // Only the first row is taken, so at most one study is returned.
            if (wr.next()) {
                studies.add(wr.getValue("SYUI"));
            }
        } else if (req.getVals(param) != null) {
            // The query part continues the where clause and must use no placeholders, since only
            // parameter 1 is bound.
            String sql = "select STYIUID from " + IMEnvBase.getEnv("STUDYTBL") + " where STYIUID=?" + queryPart.getSQL();
            try (PreparedStatement ps = IMEnv.getDB().prepareStatement(sql)) {
                // One statement is reused for each study. Request order and repeats are kept.
                for (String study : req.getVals(param)) {
                    ps.setString(1, study);
                    try (ResultSet rs = ps.executeQuery()) {
                        if (rs.next()) {
                            studies.add(study);
                        }
                    }
                }
            }
        }
        // No studies gives null, not an empty array.
        return studies.isEmpty() ? null : studies.toArray(new String[studies.size()]);
    }
}
