package mellevex.util;

import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.imtables.WorklistResult;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The access check of one study a user wants to open, with the study key the request carried.
 */
public class Check {

    private final String m_study;
    private final String m_key;

    public Check(String study, String key) {
        m_study = study;
        m_key = key;
    }

    public String getStudy() {
        return m_study;
    }

    public String getKey() {
        return m_key;
    }

    /**
     * Null when the session may open the study, else the error message. A key made for this
     * study and session (IMKey) is enough. Otherwise the study must be in the user's worklist, or,
     * for a lenient check, be present in the study table (not deleted).
     */
    public String hasAccess(IMSession is, WorklistResult wr, boolean lenient) throws SQLException {
        // A matching key grants access before, and without, the worklist or study table check. A
        // null key goes on to those checks.
        if (m_key != null && m_key.equals(IMKey.genStudyKey(m_study, is._sid))) {
            return null;
        }
        // A lenient check only queries the study table and does not use wr. A strict check only
        // scans wr.
        if (lenient ? isPresent() : isInWorklist(wr)) {
            return null;
        }
        return "You may not open study " + m_study + ".";
    }

    private boolean isInWorklist(WorklistResult wr) {
        // Rewinds wr so the scan covers every row. Afterwards wr stays at the match or at its end.
        wr.reset();
        while (wr.next()) {
            if (wr.getValue("SYUI", "").equals(m_study)) {
                return true;
            }
        }
        return false;
    }

    private boolean isPresent() throws SQLException {
        // Only rows whose Dcstudy_D is 'no' count as present.
        String sql = "select STYIUID from " + IMEnvBase.getEnv("STUDYTBL") + " where STYIUID=? and Dcstudy_D='no'";
        try (PreparedStatement ps = IMEnv.getDB().prepareStatement(sql)) {
            ps.setString(1, m_study);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    /**
     * Null when the session has the rights the request needs, else the error message: opening
     * to transcribe only needs right T (transcription), to edit the report only right R (report).
     */
    public static String checkRights(IMSession is, boolean transcribeOnly, boolean editReportOnly) {
        // The rights are checked in turn. With both flags set and both rights missing, the
        // transcription message is the one returned.
        if (transcribeOnly && !is.hasRight("T")) {
            return "You have no right to transcribe reports.";
        }
        if (editReportOnly && !is.hasRight("R")) {
            return "You have no right to edit reports.";
        }
        return null;
    }
}
