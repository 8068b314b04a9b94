/*
 * Builds the plain-text response that opens one or more studies: lines of the form "# Name: value"
 * written to the session output, or an HTML error page. The constructor reads request flags and
 * checks rights. collectAndCheckStudiesToOpen then gathers the requested studies, checks access
 * for each one, and sorts them into a current group and prior groups. sendResponse comes last: it
 * writes the header lines and one block per study, then saves the view session. m_errorMessage is
 * the shared state that decides between the error page and the normal output, and m_wr is a
 * worklist result created on first use and reused by access checks and previous/next navigation.
 */
package mellevex.jsputil;

import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;
import mellevex.http.IMRequest;
import mellevex.http.tabs.TabBean;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.DBLDSWrapperSqlResult;
import mellevex.imtables.IMSQLFieldManager;
import mellevex.imtables.QueryPart;
import mellevex.imtables.RelevantResult;
import mellevex.imtables.WorklistResult;
import mellevex.imtables.WorklistTableParams;
import mellevex.imtables.studygrouper.StudyGrouper.IMLinkedHashSet;
import mellevex.tables.FieldManager;
import mellevex.tables.SingleRowResult;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;
import mellevex.types.enumeration.IMTypeCHGD;
import mellevex.util.Button;
import mellevex.util.Check;
import mellevex.util.Helper;
import mellevex.util.IMKey;
import mellevex.util.IMProperties;
import mellevex.util.MessageBox;
import mellevex.util.OperLogEntry;
import mellevex.util.Syslog;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.jsp.JspWriter;

/**
 * @description
 *   Toolbox for getpbs.jsp
 */
public class GetpbsToolbox {

  /**
   * Returns the JSP path, or in servlet mode a path whose file name is the current time in
   * milliseconds plus ".pbs", so two calls in different milliseconds give different URLs; for
   * example, time 1000 gives "/GetPbs/1000.pbs".
   */
  static final public String getURLforGetpbs() {
    String url = "/cases/getpbs.jsp";
    if (IMSession.isGetPbsServlet()) {
      url = "/GetPbs/" + System.currentTimeMillis() + ".pbs";
    }
    return url;
  }

  /**
   * Makes the same choice as getURLforGetpbs, but relative to the cases directory: "oper.jsp", or
   * "../GetPbs/<millis>.pbs".
   */
  static final public String getURLforOperInCases() {
    String url = "oper.jsp";
    if (IMSession.isGetPbsServlet()) {
      url = "../GetPbs/" + System.currentTimeMillis() + ".pbs";
    }
    return url;
  }

  /**
   * Prefixes every entry with a newline and drops the first character, so {"a","b"} becomes
   * "\na\nb" and then "a\nb". Helper.replace is then asked to replace "\n\n" with "\n" and "\r"
   * with nothing. A null array gives null.
   */
  static public final String getParGr(String[] list){
    StringBuffer result = new StringBuffer("");

    if (list == null)
      return null;

    for (int i=0; i<list.length; i++){
      result.append("\n" + list[i]);
    }

    // An empty array leaves the buffer empty, and substring(1) would throw on it, so "" is
    // returned instead.
    if (result.length() == 0 ) return "";

    String strResult = result.substring(1);
    strResult = Helper.replace(strResult, "\n\n", "\n");
    strResult = Helper.replace(strResult, "\r", "");

    return strResult;

  }

  /**
   * Passes the request parameter name "cGr" (the name each study is written under in the ThisURL
   * line) together with a query part that requires NUMOFIMG>0 and MAINST>=0.
   */
  static public String[] getPbsStudies(IMSession is) throws SQLException {
    return WorklistToolbox.getPrevNextStudies(is, "cGr", new QueryPart(" and NUMOFIMG>0 and MAINST>=0"));
  }

  /**
   * Scans the worklist from its first row for the given study and its neighbours. Only rows whose
   * STAT does not start with "-" and whose NIMG is above zero count. prev ends as the last counted
   * row before the match, and next as the first counted row after it. The loop stops once both are
   * known. If the study is never found, no URL line is printed. A non-numeric NIMG makes parseInt
   * throw.
   */
  void printPrevNextPart(String study) throws IOException {
    String nextURL = null;
    String prevURL = null;
    String prev = null;
    String next = null;
    boolean foundCurrent = false;

    checkAndCreateWorklistResult();
    // m_wr is shared with the access checks, so it is rewound here to make the scan start at the
    // first row.
    m_wr.reset();
    DBLDSWrapperSqlResult.IncrementalContext current = null;
    while ((!foundCurrent || next == null) && m_wr.next()) {
      if (!m_wr.getValue("STAT", "").startsWith("-") && Integer.parseInt(m_wr.getValue("NIMG", "0")) > 0) {
        String currentStudy = m_wr.getValue("SYUI", "");
        if (!foundCurrent) {
          if (!study.equals(currentStudy)) {
            prev = currentStudy;
          } else {
            foundCurrent = true;
            // This context of the matched row is URL-encoded into the PrevNextContext parameter of
            // both URLs.
            current = m_wr.getIncrementalContext();
          }
        } else {
          next = currentStudy;
        }
      }
    }
    if (foundCurrent) {
      String scriptName = "/cases/getpbs.jsp?";
      if (IMSession.isGetPbsServlet()) {
        scriptName = "/GetPbs/" + System.currentTimeMillis() + ".pbs?";
      }
      // When the view is not expanded, the empty string leaves "?" followed directly by
      // "&cContext", for example "/cases/getpbs.jsp?&cContext=...".
      scriptName += m_isExpanded ? "isExpMain=true" : "";
      scriptName += "&cContext=" + m_context + "&cPrevNext=true&cClone=false&"
        + "PrevNextContext" + "=" + Helper.URLEncodeUTF8(current.toString());

      // The two URLs share one base and differ only in isPrev=true or isPrev=false.
      if (prev != null) {
        prevURL = scriptName + "&" + "isPrev" + "=true";
      }
      if (next != null) {
        nextURL = scriptName + "&" + "isPrev" + "=false";
      }
    }

    if (nextURL != null) {
      m_is.out.println("# NextURL: " + nextURL);
    }
    if (prevURL != null) {
      m_is.out.println("# PrevURL: " + prevURL);
    }
  }

  /**
   * Reads ETAG for the study's Dcstudy row. A missing row, a null value or an empty value all
   * yield "NA", so the result is not null. SQL errors propagate, and the statement is closed in
   * the finally block.
   */
  public static String getETag(String study) throws SQLException {
    String result = null;
    String sql = "select ETAG from Dcstudy WHERE STYIUID=?";
    Connection db = IMEnv.getDB();
    final PreparedStatement ps1 = db.prepareStatement(sql);
    try {
      ps1.setString(1, study);
      final ResultSet rs1 = ps1.executeQuery();
      if (rs1.next()) {
        result = rs1.getString("ETAG");
      }
      rs1.close();
    } finally {
      ps1.close();
    }
    if (result == null || "".equals(result)) {
      result = "NA";
    }
    return result;
  }

  /**
   * Reads the group names from a GUI configuration property, with def as the single default name.
   * It joins them with IMProperties.assemble using the separator "', '" inside quotes, then
   * selects distinct user names of those groups from the table named by ACCESSTBL, sorted by name.
   * It returns null when no groups are read. On a SQLException it returns the names collected so
   * far.
   */
  private static List<String> getGroupMembers(String groupsProperty, String def) {
    List<String> result = new Vector<String>();
    try {
      Connection db = IMEnv.getDB();
      final String[] groups = IMProperties.readValuesFromFile(IMEnv.GUI_CONF, groupsProperty, new String[]{def});
      if (groups == null || groups.length == 0) {
        return null;
      }
      final String sql = "select distinct USERNAME from " + IMEnvBase.getEnv("ACCESSTBL") + " where AGROUP in ('" + IMProperties.assemble(groups, "', '") + "') order by USERNAME";
      final PreparedStatement ps1 = db.prepareStatement(sql);
      try {
        final ResultSet rs1 = ps1.executeQuery();
        while (rs1.next()) {
          result.add(rs1.getString("USERNAME"));
        }
      } finally {
        ps1.close();
      }
    } catch (SQLException e) {
      // The database error is only written to the debug log, so callers cannot tell a failed query
      // from a group without members.
      Helper.DEBUG("getpbs.jsp", Helper.throwable2String(e));
    }
    return result;
  }

  /**
   * Members of the groups in RadiologistGroups, with "Radiologist" as the default group; null when
   * no group names are read.
   */
  public static List<String> getRadiologists() {
    return getGroupMembers("RadiologistGroups", "Radiologist");
  }

  /**
   * Joins the names with "|" by prefixing each one and dropping the first character, so ["a","b"]
   * prints "# Radiologists: a|b". An empty list prints the label alone, and a null list prints no
   * line at all.
   */
  public static void printRadiologistsPart(JspWriter out) throws IOException {
    StringBuffer buff = new StringBuffer(256);
    List<String> radiologists = getRadiologists();
    if (radiologists == null) {
      return;
    }
    for (String radiologist: radiologists) {
      buff.append("|").append(radiologist);
    }
    out.print("# Radiologists: ");
    if (buff.length() > 0) {
      out.print(buff.substring(1));
    }
    out.println();
  }

  /**
   * Members of the groups in TranscriptionistGroups, with "Transcriptionist" as the default group.
   */
  public static List<String> getTranscriptionists() {
    return getGroupMembers("TranscriptionistGroups", "Transcriptionist");
  }

  /**
   * Same format and null handling as printRadiologistsPart, under the label "# Transcriptionists:
   * ".
   */
  public static void printTranscriptionistsPart(JspWriter out) throws IOException {
    StringBuffer buff = new StringBuffer();
    List<String> transcriptionists = getTranscriptionists();
    if (transcriptionists == null) {
      return;
    }
    for (String transcriptionist: transcriptionists) {
      buff.append("|").append(transcriptionist);
    }
    out.print("# Transcriptionists: ");
    if (buff.length() > 0) {
      out.print(buff.substring(1));
    }
    out.println();
  }
  
  /**
   * Prints what AttachmentManager reports for this user's document types in the thumbnail panel
   * location, on one line.
   */
  public static void printDocumentTypePart(IMSession is) throws IOException {
    is.out.print("# Attachment Visibility: ");
    is.out.print(AttachmentManager.getAccessInfoForDoctypes(is.regID, AttachmentManager.LOCATION.THUMBNAILPANEL));
    is.out.println();
  }

  /**
   * The host lookup and the local-by-default check run before redirect is tested, so they take
   * place even when nothing is printed. term is "" for a main study and "SourceStudy" for a source
   * study.
   */
  public static void printServerLocal(IMSession is, String study, String redirect, String term) throws IOException, IMException {
    String redirectHost = RedirectToolbox.getClosestRedirectHostForStudy(is, study);
    if (redirectHost != null) {
      boolean bLocal = RedirectToolbox.isRedirectLocalByDefault(is, redirectHost);
      // The line is printed only when the closest redirect host is known and redirect is not null.
      // The term prefix separates the source-study header from the main one.
      if (redirect != null)
        is.out.println("# " + term + "ServerLocal: " + (bLocal));
    }
  }

  /**
   * Writes the block for one study, or nothing if Dcstudy has no row for it. With sourceOf null (a
   * main study), it prints patient and study details, logs an open entry, and prints the packed or
   * dictation line, the main study and the primary status. With sourceOf set, it prints only the
   * SourceStudy-prefixed ServerLocal, URL, changed and count lines. The source study's block is
   * emitted through a recursive call placed between the study URL and the changed flag.
   */
  public void printPerStudyPart(Check check, ViewSessionProps vsp, String etag, String sourceOf) throws SQLException, IOException, IMException {
    String study = check.getStudy();
    String key = check.getKey();
    String sql = "select * from Dcstudy WHERE STYIUID=?";
    final ResultSet rs1;
    final ResultSet r3;
    PreparedStatement ps3 = null;

    String base;
    String uri = m_is.request.getRequestURI();
    // For a URI such as "/app/cases/getpbs.jsp", the base becomes "/app/cases/". A URI containing
    // neither script name falls back to "/cases/". The host is prepended after that.
    int index = uri.indexOf("getpbs.jsp");
    if (index == -1)
      index = uri.indexOf("oper.jsp");
    if (index != -1)
      base = uri.substring(0, index);
    else
      base = "/cases/";
    base = m_is.httpx_host + base;

    final PreparedStatement ps1 = IMEnv.getDB().prepareStatement(sql);
    ps1.setString(1, study);
    rs1 = ps1.executeQuery();
    // Devices without an object table take the image count from the NUMOFOBJ column instead, so no
    // count query runs and r3 stays null.
    if (!DotcomConfig.selfDevice().isNoObjectTable()) {
      sql = "select COUNT(*) as N from Dcobject WHERE STYIUID=? AND IROWS<>0 AND ICOLUMNS<>0";
      ps3 = IMEnv.getDB().prepareStatement(sql);
      ps3.setString(1, study);
      r3 = ps3.executeQuery();
    } else {
      r3 = null;
    }

    if (rs1.next()) {
      OperLogEntry ole;
      String pname = rs1.getString("PNAME");
      String srcstudy = rs1.getString("SRCSTUDY");
      String modality;
      String date;
      String time;
      String pid;
      String sex;
      String bdate;
      String accno;
      String referringPhysician;
      String studyDesc;
      String theMasterStudy;

      String redirect = null;
      String numOfImg = "0";
      boolean isSourceStudy = false;

      // The flag is true when SRCSTUDY differs from the study, including when SRCSTUDY is null.
      // The source study is then printed recursively with sourceOf set, which changes the header
      // names to their SourceStudy variants.
      if (!study.equals(srcstudy))
        isSourceStudy = true;
      // numOfImg keeps "0" when the count query returns no row.
      if (DotcomConfig.selfDevice().isNoObjectTable())
        numOfImg = rs1.getString("NUMOFOBJ");
      else {
        if (r3 != null) {
          if (r3.next()) numOfImg = r3.getString("N");
          r3.close();
        } else {
          Helper.ERRORLOG("resultSQL1 is null on normal server!");
        }
      }

      // The redirect may be null. When set, it is printed in front of the study URL, added as the
      // HOST field of the log entry, and causes ParentSession to be appended.
      redirect = RedirectToolbox.getClosestRedirectForStudy(m_is, study);

      // The recursive call for a source study passes "SourceStudy", which turns the printed line
      // into "# SourceStudyServerLocal: ...".
      printServerLocal(m_is, study, redirect, (sourceOf != null) ? "SourceStudy" : "");

      // Only main studies get the detail lines and the log entry. A null column prints as an empty
      // value.
      if (sourceOf == null) {
        modality = rs1.getString("MODALITY");
        date = rs1.getString("THEDATE");
        m_is.out.println("# Modality: " + modality);
        m_is.out.println("# PatientsName: " + (pname == null ? "" : pname));
        m_is.out.println("# StudyDate: " + (date == null ? "" : date));
        time = rs1.getString("THETIME");
        m_is.out.println("# StudyTime: " + (time == null ? "" : time));

        // We print patient data

        pid = rs1.getString("PID");
        m_is.out.println("# PatientID: " + (pid == null ? "" : pid));
        sex = rs1.getString("PSEX");
        m_is.out.println("# PatientsSex: " + (sex == null ? "" : sex));
        bdate = rs1.getString("PBDATE");
        m_is.out.println("# BirthDate: " + (bdate == null ? "" : bdate));
        accno = rs1.getString("ACCNO");
        m_is.out.println("# OrderNr: " + (accno == null ? "" : accno));
        referringPhysician = rs1.getString("REFPHNAME");
        m_is.out.println("# Referrer: " + (referringPhysician == null ? "" : referringPhysician));
        studyDesc = rs1.getString("STYDESCR");
        m_is.out.println("# Reason: " + (studyDesc == null ? "" : studyDesc));
        // Only rows with a negative MAINST get the ProposedStudyIUID line.
        if (rs1.getInt("MAINST") < 0) {
          theMasterStudy = rs1.getString("PSTYIUID");
          m_is.out.println("# ProposedStudyIUID: " + (theMasterStudy == null ? "" : theMasterStudy));
        }

        // The entry records the user, study, patient name, modality and redirect host, and is sent
        // to a Syslog for the facility named by LOG_OPER_FACILITY.
        ole = new OperLogEntry(OperLogEntry.LEVEL.STUDY, "open");
        ole.setField(OperLogEntry.FIELD.USER, m_is.regID);
        ole.setField(OperLogEntry.FIELD.STUDY, study);
        ole.setField(OperLogEntry.FIELD.PNAME, pname);
        ole.setField(OperLogEntry.FIELD.MODALITY, modality);
        ole.setField(OperLogEntry.FIELD.HOST, redirect);
        ole.log(new Syslog("getpbs", 0, IMEnvBase.getEnv("LOG_OPER_FACILITY")), 6);
      }
      // Print Dictate-Flag or Packed
      String title = "# Packed: ";
      // Later flags override earlier ones. Dictate sets "# Dictate: ", but a later EditReport or
      // Transcribe flag resets the title to "# Packed: ". With both EditReport and Transcribe set,
      // the URL label ends up as "# TranscribeURL: ".
      String studyUrlname = "# StudyURL: ";
      if (sourceOf != null) {
        studyUrlname = "# SourceStudyURL: ";
      } else {
        if (m_bDictateOnly) {
          title = "# Dictate: ";
          studyUrlname = "# DictationURL: ";
        }
        if (m_bEditReportOnly) {
          title = "# Packed: ";
          studyUrlname = "# EditReportURL: ";
        }
        if (m_bTranscribeOnly) {
          title = "# Packed: ";
          studyUrlname = "# TranscribeURL: ";
        }

        // This line uses the local base without the redirect prefix, for example "# Packed:
        // host/cases/herpa.jsp?f=S&nImgs=3&t=<etag>".
        m_is.out.print(title + base + "herpa.jsp?f=" + study + "&nImgs=" + numOfImg + "&t=" + Helper.URLEncode(etag));
        if (key != null) {
          m_is.out.print("&cKey=" + Helper.URLEncode(key));
        }
        m_is.out.println();
        // The SRCSTUDY value is passed as read and may be null.
        m_is.out.println("# MainStudy: " + vsp.getMainStudy(srcstudy));
        // With external grouping, "C" prints Current, "U" prints Unrelated, and "P<n>" prints
        // Prior n (so "P2" prints "Prior 2"). Any other code, or a study with no entry, is logged
        // and printed as Unrelated.
        if (m_extGrouping != null) {
          Helper.DEBUG("Using external study grouping");
          String group = m_extGrouping.getProperty(study);
          if ("C".equals(group)) {
            m_is.out.println("# PrimaryStatus: Current");
          } else if ("U".equals(group)) {
            m_is.out.println("# PrimaryStatus: Unrelated");
          } else if (group != null && group.startsWith("P")) {
            m_is.out.println("# PrimaryStatus: Prior " + group.substring(1));
          } else {
            Helper.ERRORLOG("Unrecognised study group code received for study " + study + " : " + group);
            m_is.out.println("# PrimaryStatus: Unrelated");
          }
        } else {
          // This branch relies on collectGroups having set m_currentGroup and m_priorGroups. A
          // prior number is the index of the first prior group that contains the study, in the
          // order RelevantResult returned the groups.
          if (m_currentGroup.contains(study)) {
            m_is.out.println("# PrimaryStatus: Current");
          } else {
            boolean foundPriorGroup = false;
            for (int i = 0; i < m_priorGroups.size() && !foundPriorGroup; i++) {
              IMLinkedHashSet<String> group = m_priorGroups.get(i);
              if (group.contains(study)) {
                m_is.out.println("# PrimaryStatus: Prior " + i);
                foundPriorGroup = true;
              }
            }
            if (!foundPriorGroup) {
              m_is.out.println("# PrimaryStatus: Unrelated");
            }
          }
        }
      }
      // With redirect "R" and base "H/cases/", the line starts "RH/cases/herpa.jsp?f=...".
      // Transcribe and edit-report flags and ParentSession are appended only to this URL, not to
      // the title line.
      m_is.out.print(studyUrlname);
      if (redirect != null) {
        m_is.out.print(redirect + base);
      } else {
        m_is.out.print(base);
      }

      m_is.out.print("herpa.jsp?f=" + study + "&nImgs=" + numOfImg + "&t=" + Helper.URLEncode(etag));
      if (key != null)
        m_is.out.print("&cKey=" + Helper.URLEncode(key));
      if (m_bTranscribeOnly)
        m_is.out.print("&cTranscribe=true");
      if (m_bEditReportOnly)
        m_is.out.print("&cEditReport=true");
      if (redirect != null)
        m_is.out.print("&ParentSession=" + m_is.regCookie);
      m_is.out.println();

      // Print the source study
      if (isSourceStudy) {
        // The source study gets a freshly generated key, and is printed only when the user may
        // access it without that key.
        Check sc = new Check(srcstudy, IMKey.genStudyKey(srcstudy, m_is._sid));
        // Access is checked with a null key on a separate Check, while the printed block uses sc
        // with the generated key. The current study becomes sourceOf, so the recursion prints only
        // the SourceStudy variants.
        if (new Check(srcstudy, null).hasAccess(m_is, m_wr, m_lenientCheck) == null) {
          printPerStudyPart(sc, vsp, getETag(srcstudy), study);
        }
      }

      // Signal that study has been changed
      if (IMTypeCHGD.isIndicatedAsChanged(study)) {
        // The prefixed names let the source study's lines share one response with the main study's
        // lines.
        if (sourceOf != null)
          m_is.out.println("# SourceStudyChanged: true");
        else
          m_is.out.println("# Changed: true");
      }

      if (sourceOf != null) {
        m_is.out.println("# SourceStudyPackedNo: " + numOfImg);
      } else {
        m_is.out.println("# PackedNo: " + numOfImg);
      }
    }
    // The statements are closed after the optional recursive call, which opens its own statements.
    ps1.close();
    if (ps3 != null) {
      ps3.close();
    }
  }

  /**
   * Each flag is true only when its request parameter (cPrevNext, cReDictate, cDictate,
   * cEditReport, cTranscribe) equals "true" exactly; an absent parameter counts as false.
   */
  boolean m_bPrevNext;
  boolean m_bRedictateOnly;
  boolean m_bDictateOnly;
  boolean m_bEditReportOnly;
  boolean m_bTranscribeOnly;
  /**
   * Studies that passed the access check, in the order they were added; the first one is the
   * default reference study.
   */
  Vector<Check> m_studies;
  /**
   * The study whose group counts as Current. It is taken from the first checked study, or from the
   * saved view session on append or update.
   */
  String m_referenceStudy = null;
  /**
   * m_isExpanded is set when a base study is given; m_openAllPriors is set when the base study's
   * priors are added without an explicit list.
   */
  boolean m_isExpanded;
  boolean m_openAllPriors;
  String m_baseStudy;
  /**
   * These three are filled by collectGroups. A non-empty m_extGrouping takes the place of the
   * other two.
   */
  IMLinkedHashSet<String> m_currentGroup;
  Properties m_extGrouping;
  List<IMLinkedHashSet<String>> m_priorGroups;
  String m_user;
  /**
   * The worklist result is created by checkAndCreateWorklistResult. m_context holds the request
   * context, replaced in the constructor by a backup copy unless cClone is "false".
   */
  WorklistResult m_wr;
  String m_context;

  /**
   * Shared by all instances and created once by checkAndCreateFieldManager.
   */
  static FieldManager FIELD_MANAGER = null;

  /**
   * Synchronized so that concurrent requests create only one field manager.
   */
  static synchronized void checkAndCreateFieldManager() {
    if (FIELD_MANAGER == null) {
      FIELD_MANAGER = new IMSQLFieldManager("Dcfields", "Dctypes", new String[]{"Dcstudy", "Dcobject", "Dcreport_full"});
    }
  }

  /**
   * The presence of cOpenMan enables lenient access checks, and its value is later printed
   * verbatim after OpenInfoURL. Rights are checked last. A non-null message makes
   * collectAndCheckStudiesToOpen return false and makes sendResponse send the error page.
   */
  public GetpbsToolbox(IMSession is) {
    m_is = is;
    m_bPrevNext = "true".equals(m_is.imRequest.getVal("cPrevNext"));
    m_bRedictateOnly = "true".equals(m_is.imRequest.getVal("cReDictate"));
    m_bDictateOnly = "true".equals(m_is.imRequest.getVal("cDictate"));
    m_bEditReportOnly = "true".equals(m_is.imRequest.getVal("cEditReport"));
    m_bTranscribeOnly = "true".equals(m_is.imRequest.getVal("cTranscribe"));
    m_openParams = m_is.imRequest.getVal("cOpenMan");
    m_lenientCheck = m_openParams != null;
    m_context = m_is.imRequest.m_context;
    // When cClone is absent or anything other than "false", the context is loaded into a new
    // request, and m_context takes the value returned by backupContext.
    if (!"false".equals(m_is.imRequest.getVal("cClone"))) {
      IMRequest rc = new IMRequest(m_is, false);
      rc.loadContext(m_context);
      m_context = rc.backupContext();
    }
    m_isExpanded = false;
    m_openAllPriors = false;
    m_baseStudy = null;
    m_studies = new Vector<Check>();
    Defs defs = new Defs(m_is, null);
    m_user = defs.getFilterUser();    

    m_wr = null;
    m_errorMessage = Check.checkRights(m_is, m_bTranscribeOnly, m_bEditReportOnly);
  }

  /**
   * Creates the worklist result once per instance, over the shared field manager, with parameters
   * for the filter user and the admin flag taken from the "A" right. Later calls return at once.
   */
  void checkAndCreateWorklistResult() {
    if (m_wr != null) {
      return;
    }

    checkAndCreateFieldManager();

    TableDescriptor td = new TableDescriptor();
    td.setFieldManager(FIELD_MANAGER);
    boolean isAdmin = m_is.hasRight("A");
    WorklistTableParams tp = new WorklistTableParams(m_is, m_user, isAdmin);
    td.setTableParams(tp);

    tp.setIncremental(null);
    m_wr = new WorklistResult(m_is, td, true, true);
  }

  /**
   * Needs a non-empty m_studies when no reference study is set. Grouping sources are tried in
   * order: an existing non-empty external grouping is kept; then the StudyGroups parameter, used
   * only when its ";"-separated count equals the number of studies (for example "C;P1;U" for
   * three); otherwise a count mismatch is logged and the prior result around the reference study
   * is used.
   */
  private void collectGroups() {
    int i = 0;
    if (m_referenceStudy == null) {
      m_referenceStudy = m_studies.get(i).getStudy();
    }
    if (m_extGrouping != null && !m_extGrouping.isEmpty()) {
      return;
    }
    String groups = m_is.request.getParameter("StudyGroups");
    if (groups != null && groups.length() > 0) {
      try {
        String[] sgroups = groups.split(";");
        if (sgroups.length == m_studies.size()) {
          m_extGrouping = new Properties();
          for (Check check: m_studies) {
            // i is still 0 here, so the codes are assigned in list order: the first study gets the
            // first code.
            m_extGrouping.setProperty(check.getStudy(), sgroups[i++]);
          }
          return;
        }
        Helper.ERRORLOG("Mismatching size of study list(" + m_studies.size() + ") and StudyGroups(" + sgroups.length + ": " + Helper.toString(sgroups) + ")");
        Helper.DEBUG("External grouping parsed: " + Helper.toString(groups));
      } catch (Throwable e) {
        Helper.ERRORLOG("Failed to parse StudyGroups parameter \"" + groups + "\"");
        Helper.defaultCatch(e);
      }
    }
    if (m_extGrouping != null && !m_extGrouping.isEmpty()) {
      Helper.DEBUG("skipping collecting study groups");
      return;
    }

    Helper.DEBUG("collecting study groups");

    m_priorGroups = new Vector<IMLinkedHashSet<String>>();

    TableParams sp = PriorToolbox.createTableParams(m_is);
    sp.setCalcOnDemand();
    sp.setPageSize(-1);
    sp.setFilters(new Properties());
    // The prior search runs with filters cleared and page size -1. The group that contains the
    // reference study becomes current (if several do, the last wins), and every other group is
    // added as a prior group in the returned order.
    RelevantResult relevantResult = PriorToolbox.getPriorResult(m_is, m_referenceStudy, sp, RelevantResult.METHOD_ALL, null, false);
    relevantResult.generateResult();    
    
    for (IMLinkedHashSet<String> group : relevantResult.getStudyGroups()) {
      if (group.contains(m_referenceStudy)) {
        m_currentGroup = group;
      } else {
        m_priorGroups.add(group);
      }
    }
  }

  /**
   * Returns false and sets m_errorMessage at the first failed access check; studies added before
   * the failure stay in m_studies. Three cases are handled: a base study given by cExpMain; a
   * single study with a plain cKey; and a list checked with one cKey_<study> parameter per study.
   * With nothing selected, it returns true only under a lenient check.
   */
  public boolean collectAndCheckStudiesToOpen() throws SQLException {
    if (m_errorMessage != null) {
      return false;
    }

    String[] studies = getPbsStudies(m_is);

    m_baseStudy = m_is.imRequest.getVal("cExpMain");
    if (m_bPrevNext) {
      if ("true".equals(m_is.imRequest.getVal("isExpMain"))) {
        // In previous/next navigation of an expanded view, the first selected study becomes the
        // base and the list is dropped, so the branch below opens all of its priors.
        m_baseStudy = studies[0];
        studies = null;
      }
    }

    checkAndCreateWorklistResult();

    if (m_baseStudy != null) {
      m_isExpanded = true;
      String key = m_is.imRequest.getVal("cKey_" + m_baseStudy);
      Check cc = new Check(m_baseStudy, key);
      m_errorMessage = cc.hasAccess(m_is, m_wr, m_lenientCheck);
      if (m_errorMessage != null) {
        return false;
      }

      // When opening all priors, each prior the user may access without a key (in the user's
      // worklist, or present for a lenient check) is added with a generated study key.
      if (studies == null) {
        m_openAllPriors = true;
        m_studies.add(cc);

        // Expands the base study's row with the worklist's own expansion mode; each prior is added
        // only if the user may access it without a key.
        WorklistResult expandedResult = StudyToolbox.getSingleStudyResult(m_is, m_baseStudy);
        expandedResult.setExpMode(m_wr.getExpMode());
        if (expandedResult.next()) {
          SingleRowResult[] priors = expandedResult.expandRow(m_is, true);
          for (int i = 0; i < priors.length; i++) {
            String study = priors[i].getRowID();
            String pkey = IMKey.genStudyKey(study, m_is._sid);
            Check cc1 = new Check(study, pkey);
            if (new Check(study, null).hasAccess(m_is, m_wr, m_lenientCheck) == null) {
              m_studies.add(cc1);
            }
          }
        }
      } else {
        for (int i = 0; i < studies.length; i++) {
          key = m_is.imRequest.getVal("cKey_" + studies[i]);
          cc = new Check(studies[i], key);
          m_errorMessage = cc.hasAccess(m_is, m_wr, m_lenientCheck);
          if (m_errorMessage != null) {
            return false;
          }
          m_studies.add(cc);
        }
      }
      // The base study, added first, becomes the reference study before grouping.
      m_referenceStudy = m_studies.get(0).getStudy();
      collectGroups();
      return true;
    }

    if (studies == null) {
      if (m_lenientCheck) {
        return true;
      }
      m_errorMessage = "No studies has been selected.";
      return false;
    }

    // A single study may use the plain cKey parameter. Without it, the study goes through the
    // cKey_<study> loop below.
    if (studies.length == 1) {
      String key = m_is.imRequest.getVal("cKey");
      if (key != null) {
        Check cc = new Check(studies[0], key);
        m_errorMessage = cc.hasAccess(m_is, m_wr, m_lenientCheck);
        if (m_errorMessage != null) {
          return false;
        }
        m_studies.add(cc);
        collectGroups();
        return true;
      }
    }

    for (int i = 0; i < studies.length; i++) {
      String key = m_is.imRequest.getVal("cKey_" + studies[i]);
      Check cc = new Check(studies[i], key);
      m_errorMessage = cc.hasAccess(m_is, m_wr, m_lenientCheck);

      if (m_errorMessage != null) {
        return false;
      }
      m_studies.add(cc);
    }

    collectGroups();
    return true;
  }

  String m_errorMessage;
  String m_openParams;
  IMSession m_is;
  boolean m_lenientCheck;

  /**
   * Accepts names without a slash, backslash or NUL that are not "." or ".." and equal their own
   * File name component; "abc" passes, while "a/b" and ".." fail. It guards ViewSessionID before
   * that value reaches ViewSessionProps and VIDManager.
   */
  private static boolean isPlainFileName(String name) {
    return name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf('\0') < 0
        && !".".equals(name) && !"..".equals(name) && name.equals(new File(name).getName());
  }

  /**
   * Puts the message both in an "Error" response header and in red inside a message box with a
   * Back button.
   */
  void sendErrorResponse() throws IOException {
    m_is.response.setContentType("text/html");
    m_is.response.setHeader("Error", m_errorMessage);
    m_is.response.setHeader("Cache-control", "must-revalidate");
    m_is.out.println("<HTML><HEAD><TITLE>Viewer Portal - Open study/studies</TITLE>");
    TabBean.writeStyleOnly(m_is);
    m_is.out.println("</HEAD><BODY><CENTER>");
    MessageBox msgbox = new MessageBox("Open Error", "50%");
    msgbox.setMessage("<font color=\"red\">" + m_errorMessage + "</font>");
    msgbox.addButton(new Button("javascript:self.history.back();", "BUTTON_BACK", "BUTTON_BACK_TITLE"));
    msgbox.print(m_is.out);
    m_is.out.println("</CENTER></BODY></HTML>");
  }

  /**
   * Must run after collectAndCheckStudiesToOpen. The steps, in order: error check; ViewSessionID
   * validation; open mode; header lines; new or reloaded view session; the reopen URL; user lines;
   * previous/next links; group lists; per-study blocks; and finally the VID file and the saved
   * properties.
   */
  public void sendResponse() throws Exception {
    if (m_errorMessage != null) {
      Helper.ERRORLOG("errormessage:" + m_errorMessage);
      sendErrorResponse();
      return;
    }

    String viewSessionId = m_is.imRequest.getVal("ViewSessionID");
    if (viewSessionId != null && viewSessionId.length() > 0 && !isPlainFileName(viewSessionId)) {
      m_errorMessage = "Invalid view session identifier.";
      Helper.ERRORLOG("errormessage:" + m_errorMessage);
      sendErrorResponse();
      return;
    }
    // Append wins over Update, and both need a non-empty ID. For example, ID "v1" with both set
    // gives APPEND; with no ID the mode is INITIAL.
    boolean bAppend = ((viewSessionId != null && viewSessionId.length() > 0) && "true".equals(m_is.imRequest.getVal("Append")));
    boolean bUpdate = ((viewSessionId != null && viewSessionId.length() > 0) && "true".equals(m_is.imRequest.getVal("Update")));
    VIDManager.OpenMode open_mode =
        bAppend ? VIDManager.OpenMode.APPEND : (bUpdate ? VIDManager.OpenMode.UPDATE : VIDManager.OpenMode.INITIAL);
    boolean first_open = open_mode == VIDManager.OpenMode.INITIAL;

    m_is.response.setHeader("Content-type", "application/pb-study");
    m_is.response.setHeader("Cache-control", "must-revalidate");

    if (LocalIp.isLocal(m_is.regIP)) {
      m_is.out.println("# Local: true");
    }

    m_is.out.println("# Append: " + bAppend);
    m_is.out.println("# Update: " + bUpdate);

    // Announce the compression of the posted data
    m_is.out.println("# Compression: cw1");

    // Send the host name
    m_is.out.println("# Host: " + m_is.httpx_host);

    // Send Jetty ports
    m_is.out.println("# Jetty port: " + IMEnv.getEnv("JETTY_PORT"));
    m_is.out.println("# Jetty port secure: " + IMEnv.getEnv("JETTY_PORT_SECURE"));

    File tmpDir = new File(IMEnvBase.getEnv("LOGIN_TMP"));
    tmpDir.mkdirs();
    String newVid;
    ViewSessionProps vsp = null;
    if (first_open) {
      // A new temporary file under LOGIN_TMP supplies a unique ID, which is the file name up to
      // its first dot. The prefix is the millisecond time, so a prefix of "1000" gives a name like
      // "1000<digits>.vid".
      File createTempFile = File.createTempFile("" + System.currentTimeMillis(), ".vid", tmpDir);
      String name = createTempFile.getName();
      newVid = name.substring(0, name.indexOf('.'));
    } else {
      // Append and update reuse the ID, reload its saved properties, and regroup around the stored
      // reference study.
      newVid = viewSessionId;
      vsp = ViewSessionProps.readVSP(newVid);
      m_referenceStudy = vsp.getReferenceStudy();
      collectGroups();
    }
    // On a first open the reference study falls back to the first checked study, if any.
    if (vsp == null) {
      if (m_referenceStudy == null && !m_studies.isEmpty()) {
        m_referenceStudy = m_studies.get(0).getStudy();
      }
      vsp = new ViewSessionProps(newVid, m_referenceStudy);
    }

    // ThisURL rebuilds a request that reopens the same set: each study as cGr with its key as
    // cKey_<study>, or only cExpMain when all priors were added automatically. cClone=false keeps
    // this request's context.
    StringBuffer newOpener = new StringBuffer(256);
    String scriptName = "/cases/getpbs.jsp?";
    if (IMSession.isGetPbsServlet()) {
      scriptName = "/GetPbs/" + System.currentTimeMillis() + ".pbs?";
    }
    newOpener.append(scriptName)
             .append("cContext=").append(m_context);
    if (!m_openAllPriors) {
      for (Check check: m_studies) {
        newOpener.append("&cGr=" + check.getStudy());
        if (check.getKey() != null) {
          newOpener.append("&cKey_" + check.getStudy() + "=" + Helper.URLEncode(check.getKey()));
        }
      }
    }
    if (m_isExpanded) {
      newOpener.append("&cExpMain=").append(m_baseStudy);
    }
    if (m_bPrevNext) {
      newOpener.append("&cPrevNext=true");
    }
    newOpener.append("&cClone=false");

    m_is.out.println("# FrameRequest: /cases/frame.jsp?f=");
    m_is.out.println("# DocumentRequest: /cases/document.jsp?f=");
    m_is.out.println("# SessionID: " + m_is.regCookie);

    if (m_is.regID != null) {
      m_is.out.println("# UserName: " + m_is.regID);
    }
    if (m_is.regRights != null) {
      m_is.out.println("# UserRights: " + m_is.regRights);
    }

    // We export the ViewSession
    m_is.out.println("# ViewSessionID: " + newVid);
    // Send the URL to open this opener
    m_is.out.println("# ThisURL: " + newOpener);
    // Prints the raw cOpenMan value when one was given. Otherwise it prints SYUI= with the
    // ";"-joined study list, URL-encoded, so studies A and B give "SYUI=" followed by the encoded
    // "A;B".
    m_is.out.print("# OpenInfoURL: /iface/openInfo.jsp?");
    if (m_openParams != null) {
      m_is.out.println(m_openParams);
    } else {
      int len = m_studies.size();
      if (len > 0) {
        StringBuffer all = new StringBuffer(len * 64);
        for (Check check: m_studies) {
          all.append(";").append(check.getStudy());
        }
        m_is.out.print("SYUI=");
        m_is.out.println(Helper.URLEncode(all.substring(1)));
      }
    }
    // Export PREVNEXT URLs
    if (m_bPrevNext && (m_isExpanded || m_studies.size() == 1)) {
      // Links are produced only around the base study of an expanded view, or around the only
      // study of a single-study open.
      printPrevNextPart(m_isExpanded ? m_baseStudy : m_studies.firstElement().getStudy());
    }

    // List of radiologists
    printRadiologistsPart(m_is.out);
    // List of transcriptionists
    printTranscriptionistsPart(m_is.out);
    // Visibility of attachment document types
    printDocumentTypePart(m_is);

    // Skips repeated studies and, in append mode, studies the view session already has open.
    m_is.out.println("# MultiPart: Yes");
    Vector<String> openedStudies = new Vector<String>();
    for (Check check: m_studies) {
      String study = check.getStudy();
      if ((bAppend && vsp.m_openStudies.containsKey(study)) || openedStudies.contains(study))
        continue;
      openedStudies.add(study);

      // Read the ETag only once per study
      String etag_val = vsp.m_openStudies.get(study);
      // The ETag stored in the view session is reused; otherwise it is read once and stored for
      // this and later requests.
      if (etag_val == null) {
        etag_val = getETag(study);
        vsp.m_openStudies.put(study, etag_val);
      }

      // Print per-study information
      printPerStudyPart(check, vsp, etag_val, null);
    }

    // We create a persistent ViewSession if not done already
    VIDManager.createVIDFile(newVid, openedStudies.toArray(new String[openedStudies.size()]), open_mode);
    // Saving after the loop stores the ETags added for newly opened studies, so a later append or
    // update reads them back through readVSP.
    vsp.saveVSP();
  }
}
