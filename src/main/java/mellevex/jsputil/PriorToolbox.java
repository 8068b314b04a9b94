/*
 * Drives the retrieval of prior studies. Candidate priors come from a RelevantResult built from
 * the prior-retrieve configuration and the table parameters. doRetrieve walks that result: archive
 * sources are gathered into one batched archive request, QR sources are started one at a time, and
 * local studies are scheduled for un-aging. Staging checks use StoreState attributes and
 * ReferenceCounter referrers on the study directory, so studies already being fetched are not
 * requested again. checkStudyStatus compares a study's MAINST with a configured threshold, and
 * startAutoretrieving and scheduleUnAge queue child tasks in the script context. The logger and
 * the config reader are static and created once at class load; checkAndLoad runs on the reader
 * before each result is built.
 */
package mellevex.jsputil;

import com.calretro.rmisubstitute.RMIContext;

import mellevex.actions.DcAction;
import mellevex.archive.ArchiveRetrieve;
import mellevex.dcprocessing.PriorRetrieveConfig;
import mellevex.dcprocessing.PriorRetrieveConfigReader;
import mellevex.dcprocessing.PriorRetrieveManager;
import mellevex.exception.IMContextException;
import mellevex.exception.IMException;
import mellevex.exception.IMGeneralException;
import mellevex.http.IMRequest;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.RelevantResult;
import mellevex.imtables.RelevantTableParams;
import mellevex.tables.TableParams;
import mellevex.taskd.IMScriptContext;
import mellevex.util.Helper;
import mellevex.util.ObsolescenceInfo;
import mellevex.util.ReferenceCounter;
import mellevex.util.StoreState;
import mellevex.util.Syslog;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

public class PriorToolbox {
    /**
     * Shared by every static method and set in the static initializer.
     */
    static Syslog m_Logger=null;

    /**
     * Public and static, so all callers share one reader; its file is PRIOR_VAR plus
     * /priorretrieve.cfg, fixed when the class loads.
     */
    public static PriorRetrieveConfigReader m_retrieveConfigReader;

    static {
        m_Logger = new Syslog("PriorToolbox", 0,IMEnvBase.getEnv("LOG_FACILITY"));
        m_retrieveConfigReader= new PriorRetrieveConfigReader(IMEnvBase.getEnv("PRIOR_VAR")+"/priorretrieve.cfg");
    }


    /**
     * The archive right is granted when regRights contains the letter A. Success is reported only
     * when getStudies returns null; any non-null return counts as failure.
     */
    public static boolean startRetrieveFromArchive(IMSession session, IMScriptContext context, Properties studies) {
        ArchiveRetrieve retrieve=new ArchiveRetrieve(session, context, null, session.regRights.indexOf("A") > -1);
        return (null == retrieve.getStudies(studies));
    }

    /**
     * A failed load is ignored, so the lookup falls back to the default "None" and the study
     * counts as not staged.
     */
    public static boolean isStagedArchive(String studyID) {
        StoreState storeState = new StoreState(studyID);
        try {
            storeState.load();
        } catch (IMException e) {
        }
        if ("Staged".equals(storeState.getAttribute("StageState", "None"))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Scans every referrer of the study-directory counter. A name that starts with qr_ and ends
     * with _get, for example qr_abc_get, marks the study as staged by QR.
     */
    public static boolean isStagedQR(String studyID) throws IOException {
        ReferenceCounter storeRc = new ReferenceCounter("STUDYDIR", studyID);
        storeRc.load();
        for (Enumeration<String> e = storeRc.referrers(); e.hasMoreElements(); ) {
            String referrer = e.nextElement();
            if (referrer.startsWith("qr_") && referrer.endsWith("_get")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches one exact referrer: deviceID D1 gives archive_D1_get.
     */
    public static boolean isStagedQR(String studyID, String deviceID) {
        ReferenceCounter storeRc = new ReferenceCounter("STUDYDIR", studyID);
        storeRc.load();
        return storeRc.containsReferrer("archive_" + deviceID + "_get");
    }

    public static boolean startRetrieveFromQR(String qrServerID, String studyID, IMSession session, IMScriptContext context) {
        boolean allowArchive = session.regRights.indexOf("A") > -1;
        // Checks that the device offers the ARtv service. A missing row returns false, but an
        // exception during the check is only logged, and the method goes on to the staging check
        // and the retrieve.
        try {
            String query =
                    "select DEVICE from " + IMEnvBase.getEnv("DEVSERVTBL")
                            + " where DEVICE=?"
                            + " and SERVICE='ARtv'";
            PreparedStatement stmt = IMEnv.getDB().prepareStatement(query);
            try {
                stmt.setString(1, qrServerID);
                ResultSet rs = stmt.executeQuery();
                if (!rs.next()) {
                    m_Logger.syslog(3, "Image server not found ");
                    return false;
                } else {
                    rs.close();
                }
            } finally {
                stmt.close();
            }
        } catch (Throwable t) {
            m_Logger.syslog(3, "Exception in startRetrieveFromQR() [1] " + t.toString());
        }

        // A study already staged from this server is treated as done only when the session lacks
        // the A right; with the right, a new retrieve is issued anyway.
        if (isStagedQR(studyID, qrServerID) && !allowArchive) {
            return true;
        }

        // Only an IMGeneralException counts as failure; a normal return is reported as a started
        // retrieve.
        try {
            QRToolbox.retrieveStudy(context, studyID, "SELF", qrServerID, null, session.regID);
        } catch (IMGeneralException e) {
            m_Logger.syslog(3, "Exception in startRetrieveFromQR() [2] " + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Returns the nine default prior columns when there is no request or no cFields value;
     * otherwise the cFields values are decomposed by TableParams.
     */
    public static String[] getFields(IMRequest imRequest) {
        String[] priorfields = new String[]{
                "DATE", "PANM", "STAT", "MODY", "DSCR", "PHRF", "PHRD", "SYUI", "NIMG"
        };
        if (imRequest == null) {
            return priorfields;
        }
        String fields[] = imRequest.getVals("cFields");
        if (fields == null) {
            return priorfields;
        }
        return TableParams.decomposeFields(fields);
    }

    /**
     * Takes the parameter string from cTableParams, falling back to cBack. From it, the cSorts=
     * value is read up to the next &. When cSorts= is absent, the cContext= value is loaded into a
     * fresh IMRequest and cSorts is read from that request.
     */
    public static String[] getSorts(IMSession session, String[] sorts_default) {
        IMRequest imRequest = session.imRequest;
        String params = imRequest.getVal("cTableParams");
        if (params == null) {
            params = imRequest.getVal("cBack");
            if (params == null) {
                return sorts_default;
            }
        }
        int index = params.indexOf("cSorts=");
        String priorsorts_S = null;
        if (index == -1) {
            int context_ofs = params.indexOf("cContext=");
            if (context_ofs == -1) {
                return sorts_default;
            }
            String strParam = null;
            // 9 is the length of "cContext=", so the offset now points at the start of the value.
            context_ofs += 9;
            int params_end = params.indexOf('&', context_ofs);
            if (params_end == -1) {
                strParam = params.substring(context_ofs);
            } else {
                strParam = params.substring(context_ofs, params_end);
            }
            imRequest = new IMRequest(session);
            imRequest.loadContext(strParam);
            priorsorts_S = imRequest.getVal("cSorts");
        } else {
            // 7 is the length of "cSorts=". Example: "cSorts=d_DATE,PANM&x=1" yields the value
            // d_DATE,PANM.
            index += 7;
            int params_end = params.indexOf('&', index);
            if (params_end == -1) {
                priorsorts_S = params.substring(index);
            } else {
                priorsorts_S = params.substring(index, params_end);
            }
        }
        // Any throwable from decoding or from building the tokenizer returns the defaults.
        // Otherwise every comma-separated token becomes one sort key, so d_DATE,PANM gives two
        // keys.
        StringTokenizer stok = null;
        try {
            stok = new StringTokenizer(Helper.URLDecode(priorsorts_S), ",");
        } catch (Throwable t) {
            return sorts_default;
        }
        String[] priorsorts = new String[stok.countTokens()];
        for (int i = 0; i < priorsorts.length; ++i) {
            priorsorts[i] = stok.nextToken();
        }
        return priorsorts;
    }

    public static TableParams createTableParams(IMSession session) {
        // A request is created when none exists, and a context failure is ignored. imRequest may
        // then stay null, in which case getFields returns its defaults.
        if (session.imRequest == null) {
            try {
                session.createIMRequest(false);
            } catch (IMContextException cex) {

            }
        }

        String[] defaultFields = getFields(session.imRequest);
        String[] defaultSorts = new String[]{"d_DATE"};
        String extras[] = {"cStudy", "cRelevName", "cLocalOnly", "cOpenSingle", "cBack"};
        // Defaults are page 1, 20 rows per page, sorted by d_DATE. The listed extra parameters are
        // carried along with the table parameters.
        RelevantTableParams tableParams = new RelevantTableParams(session.imRequest);
        tableParams.setDefaultFields(defaultFields);
        tableParams.setDefaultSort(defaultSorts);
        tableParams.setDefaultPage(1);
        tableParams.setDefaultPageSize(20);
        tableParams.setExtraParams(extras);
        return tableParams;
    }

    /**
     * Same parameters as createTableParams, except that the sort is forced to d_DATE, replacing
     * whatever sort the request gave.
     */
    public static TableParams createRelevantTableParams(IMSession session) {
        TableParams tableParams = createTableParams(session);
        tableParams.setSort(new String[]{"d_DATE"});
        return tableParams;
    }

    public static RelevantResult getPriorResult(IMSession session, String download_studyID,
                                                TableParams tableParams, int method, String[] additionalFields, boolean localOnly) {
        // The field set is the union of the configured fields and the additional fields. The
        // HashSet drops duplicates, and the order of the resulting array is unspecified.
        m_retrieveConfigReader.checkAndLoad();
        PriorRetrieveConfig cfg= m_retrieveConfigReader.getConfiguration();
        Set fieldsSet=new HashSet();
        fieldsSet.addAll(Arrays.asList(cfg.getFields()));
        if(additionalFields!=null)
            fieldsSet.addAll(Arrays.asList(additionalFields));
        
        if (tableParams == null) {
            tableParams = createTableParams(session);
        }
        return new RelevantResult(cfg.getFieldManager(), tableParams, method, (String[]) fieldsSet.toArray(new String[]{}),
                session, download_studyID, session.regID, localOnly);

    }

    /**
     * Uses METHOD_PRIORS, the default table parameters, no extra fields and localOnly false.
     */
    public static RelevantResult getPriorResultForAutoRetrieve(IMSession session, String download_studyID) {
        return getPriorResult(session, download_studyID, null, RelevantResult.METHOD_PRIORS, null, false);
    }

    public static DcAction.RunResult doRetrieve(IMSession session, IMScriptContext context, String download_studyID, RelevantResult retrieveResult) {
        // A missing rights string defaults to "S", which contains no A, so the later archive-right
        // checks see no archive right.
        if(session.regRights==null)
            session.regRights="S";
        DcAction.RunResult retcode = DcAction.RunResult.OK;
        PriorRetrieveManager.SinglePriorRetrieveManager retrieveManager= PriorRetrieveManager.createSingleRetrieveManager(session, download_studyID);
        // The manager processes the result before it is iterated; the loop then acts only on
        // studies the manager marks for auto-retrieve.
        retrieveManager.process(retrieveResult, session);

        Properties studies = new Properties();
        String studyID = "";

        while (retrieveResult.next()) {
            String src = retrieveResult.getRecordSource();
            studyID = retrieveResult.getValue("SYUI");
            try {
                // Obsolete studies are skipped; a failure in the obsolescence check is ignored and
                // the study is processed.
                if (ObsolescenceInfo.isStudyObsolete(studyID)) {
                    continue;
                }
            } catch (Throwable t) {
            }
            if(retrieveManager.isAutoRetrieveStudy(studyID)){
                String rsrc = retrieveResult.getValue("RSRC");
                // Archive studies that are not yet staged are collected with their RSRC value and
                // sent in a single request after the loop.
                if ("ARCHIVE".equals(src)) {
                    if (isStagedArchive(studyID) == false) {
                        studies.setProperty(studyID, rsrc);
                    }
                }
                else if ("QR".equals(src)) {
                    try {
                        // A QR retrieve starts only when no QR referrer exists. A failed start or
                        // an IOException sets RETRY, but the loop carries on with the remaining
                        // studies.
                        if (!isStagedQR(studyID)
                                && !startRetrieveFromQR(rsrc, studyID, session, context)) {
                            retcode = DcAction.RunResult.RETRY;
                        }
                    } catch (IOException e) {
                        Helper.DEBUG("PriorToolbox.doRetrieve", Helper.throwable2String(e));
                        retcode = DcAction.RunResult.RETRY;
                    }
                }
                else if ("LOCAL".equals(src)) {
                    scheduleUnAge(context, studyID, null);
                }
            }
        }

        // The result stays OK only if every QR start and the batched archive request succeeded;
        // any failure yields RETRY.
        if (!studies.isEmpty() && !startRetrieveFromArchive(session, context, studies)) {
            retcode = DcAction.RunResult.RETRY;
        }

        return retcode;
    }

    public static AutoRetrieveStatus checkStudyStatus(String studyID)
            throws SQLException {
        // The threshold comes from RetrievePriorOrderStatus in PRIOR_ORDER_CFG and stays 0 on any
        // read or parse error, so by default any MAINST of zero or more qualifies.
        IMEnv.debugLog("AutoRetrieve: check Status for " + studyID);//DEBUG
        int priorLimit = 0;
        try {
            priorLimit = Integer.parseInt(IMEnv.getConfigProperty(IMEnvBase.getEnv("PRIOR_ORDER_CFG"), "RetrievePriorOrderStatus", "0"));
        } catch (Throwable t) {
        }

        PreparedStatement stmtCheck =
                IMEnv.getDB().prepareStatement(
                        "select MAINST from " + IMEnvBase.getEnv("STUDYTBL")
                                + " where STYIUID=?"
                                + " and Dcstudy_D='no'");
        try {
            stmtCheck.setString(1, studyID);
            ResultSet rsCheck = stmtCheck.executeQuery();
            if (rsCheck.next()) {
                int mainst = rsCheck.getInt("MAINST");
                rsCheck.close();
                // Example with a limit of 3: MAINST 2 gives NO_AUTORETRIEVE and MAINST 3 gives
                // DO_AUTORETRIEVE. Only rows with Dcstudy_D='no' count, and no such row gives
                // NOT_IN_DB.
                if (mainst < priorLimit) {
                    IMEnv.debugLog("AutoRetrieve: Prior Retrieve should not be started for " + studyID + " [" + priorLimit + "]");//DEBUG
                    return AutoRetrieveStatus.NO_AUTORETRIEVE;
                } else {
                    IMEnv.debugLog("AutoRetrieve: start Prior Retrieve for " + studyID + " [" + priorLimit + "]");//DEBUG
                    return AutoRetrieveStatus.DO_AUTORETRIEVE;
                }
            } else {
                rsCheck.close();
                return AutoRetrieveStatus.NOT_IN_DB;
            }
        } finally {
            stmtCheck.close();
        }
    }

    public static void startAutoretrieving(IMScriptContext context, String studyID, StoreState storeState)
            throws IMException {
        // The state is loaded only when the caller passes none; a load failure propagates as
        // IMException.
        if (storeState == null) {
            storeState = new StoreState(studyID);
            storeState.load();
        }
        // Does nothing when either Retrieved or FromQR is yes.
        if (!"yes".equals(storeState.getAttribute("Retrieved"))
                && !"yes".equals(storeState.getAttribute("FromQR"))) {
            // ProcessMode is taken from the study state, then from self.rec, and finally defaults
            // to "Process". Outside Database mode, an autoretrieve reference is added on STUDYDB
            // before the child task is queued.
            String procMode = storeState.getAttribute("ProcessMode", IMEnv.getConfigProperty(IMEnvBase.getEnv("CONF") + "/self.rec", "ProcessMode", "Process"));
            if (!"Database".equals(procMode)) {
                ReferenceCounter.addReference("STUDYDB", studyID, "autoretrieve");
            }
            context.createChildTask("AUTO_RETRIEVE",
                    Helper.convertPathForJavaTask(IMEnvBase.getEnv("PRIOR_HOME")) + ".AutoRetrieve -s \"" + studyID + "\"",
                    "class");
        }

    }

    /**
     * Example: study 1.2.3 with device D1 queues the command <PRIOR_HOME path>.UnAgeStudy -s
     * "1.2.3" -d "D1". A null device leaves out the -d part.
     */
    public static void scheduleUnAge(IMScriptContext context, String studyID, String device) {
        final StringBuilder builder = new StringBuilder(256);
        builder.append(Helper.convertPathForJavaTask(IMEnvBase.getEnv("PRIOR_HOME")));
        builder.append(".UnAgeStudy");
        builder.append(" -s \"").append(studyID).append("\"");
        if (device != null) {
            builder.append(" -d \"").append(device).append("\"");
        }       
        context.createChildTask("UNAGE_STUDY", builder.toString(), "class");
    }

    /**
     * Schedule possible Un-Aging requested by another server.
     * The calling device is passed on as origin of the request.
     */
    public static Boolean rmiScheduleUnAge(RMIContext rc, IMScriptContext scriptContext, String studyID) {
        // Always returns TRUE after queuing; the caller device from the RMI context becomes the -d
        // argument.
        scheduleUnAge(scriptContext, studyID, rc.getCallerDevice());
        return Boolean.TRUE;
    }
}
