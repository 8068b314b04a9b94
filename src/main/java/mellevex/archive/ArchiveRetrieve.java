/*
 * Groups the requested archived studies by the device they must be fetched through and prepares a
 * StudyRetriever for each one. It then pulls each local group from the local archive and sends
 * each remote group to its neighbour device in one ArchiveGetCall. getStudies is the entry point:
 * it runs retrieveStudies, and on an IMException it turns the message into text, writes per-study
 * operations log entries and cleans up the retrievers through logAndCleanup. m_devStudies is the
 * shared state: retrieveStudies fills it and the retrieval and cleanup steps read it, so cleanup
 * covers only studies reached before a failure. The static rmiGetFromOwner is a remote entry point
 * that fetches a study from its owner device or, on the owner, resends it to the parent.
 */
package mellevex.archive;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RMIException;
import com.calretro.rmisubstitute.call.ArchiveGetCall;

import mellevex.dcprocessing.StudyForwarder;
import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.StudySynchronizer;
import mellevex.exception.IMException;
import mellevex.http.RMISubstitute;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.jsputil.PriorToolbox;
import mellevex.taskd.IMScriptContext;
import mellevex.util.Helper;
import mellevex.util.LocalizedMessage;
import mellevex.util.OperLogEntry;
import mellevex.util.StoreState;
import mellevex.util.Syslog;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.Format;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * Helper class for retrieving archived studies, either from the
 * local archive or through neighbour devices.
 */
public class ArchiveRetrieve {
    /**
     * Shared by all instances and used only by log; its facility comes from the LOG_OPER_FACILITY
     * environment setting.
     */
    private static Syslog m_operLogger  = 
	new Syslog("archive_get", 0, IMEnvBase.getEnv("LOG_OPER_FACILITY"));

    IMSession m_is;
    String m_user;
    String m_target;
    String callerDevice;
    /**
     * When true, staged studies are not skipped, and the flag is passed on to store-state handling
     * and to the remote ArchiveGetCall.
     */
    boolean m_isForced;
    IMScriptContext m_scriptContext = null;


    /**
     * Maps the neighbour device id (the own id for local studies) to the retrievers reached
     * through it; the enumeration order of the keys is not defined.
     */
    Hashtable<String, Vector<StudyRetriever>> m_devStudies = null;

    /** target may be null */
    public ArchiveRetrieve(IMSession is, IMScriptContext scriptContext,
			   String callingDevice, boolean isForced,
			   String target) {
	m_is = is;
	// if caller did not inject a scriptContext
	m_scriptContext = (scriptContext == null ?
			   new IMScriptContext() : scriptContext);
	callerDevice = callingDevice;
        m_user = is.regID;
	m_devStudies = new Hashtable<String, Vector<StudyRetriever>>();
	m_isForced = isForced;
	m_target = target;
    }

    public ArchiveRetrieve(IMSession is, IMScriptContext scriptContext,
			   String callingDevice, boolean isForced) {
	this(is, scriptContext, callingDevice, isForced, null);
    }

    /**
     * Returns null when every study was handled without an IMException, otherwise the message to
     * show; operations log entries and cleanup are written here only on the failure path.
     */
    public String getStudies(Properties studies) {
	String ret = null;
	try {
	    retrieveStudies(studies);
	}
	catch (IMException e) {
	    ret = e.getMessage();
	    /**
	     * Set some default message to make sure an unspecific
	     * exception still ends up as entry in operations.log
	     */
	    if(ret == null || "".equals(ret)) {
		// An exception with no message still gets a generic text, so every queued study receives a
		// log entry.
		ret = LocalizedMessage.getSimpleMessage
		    ("ARCHIVE_GET_ERROR_RETRIEVE");
		logAndCleanup(ret);
	    }
	    else {
		// need to log & cleanup here, while multiple errors
		// come with multiple entries in operations.log with
		// the same Exception as above it's ok
		if (e.isLocalized()) {
		    if (e.isCompound()) {
			// The log gets the English wording and the caller gets the localized one; the Format
			// array holds one null entry per message parameter.
			logAndCleanup
			    (LocalizedMessage.getEnglishCompoundMessage
			     (ret, new Format[e.getMessageParams().length], 
			      e.getMessageParams(), false));
			ret = LocalizedMessage.getCompoundMessage
			    (ret, new Format[e.getMessageParams().length], 
			     e.getMessageParams(), false);
		    }
		    else {
			logAndCleanup(LocalizedMessage.getEnglishMessage(ret));
			ret = LocalizedMessage.getSimpleMessage(ret);
		    }
		}
		else {
		    logAndCleanup(ret);
		}
	    }
	}
	return ret;
    }
    
    /**
     * studies maps study id to device, where the device may be written as user@device. The first
     * loop prepares and groups every retriever; the second loop retrieves each group. An exception
     * in either loop stops all remaining work.
     */
    void retrieveStudies(Properties studies)
        throws IMException {
        IMEnv.debugLog("retrieveStudies(); is forced: "+m_isForced);
	boolean isRemote = false;
	String myself   = DotcomConfig.selfId();

        IMEnv.debugLog("retrieveStudies:: Iterate through studies to be retrieved:"+
                       studies.toString());

        Enumeration enu = studies.propertyNames();
        while(enu.hasMoreElements()) {
            // get property, value
            String theStudy    = (String)enu.nextElement();
	    Helper.DEBUG("ArchiveRetrieve.retrieveStudies",
			 "next study: " + theStudy);
	    
	    // A skipped staged study gets no retriever, so it is neither retrieved nor logged.
	    if (!m_isForced && PriorToolbox.isStagedArchive(theStudy)) {
		Helper.DEBUG("ArchiveRetrieve.retrieveStudies",
			     "study is staged " + theStudy);
		continue;
	    }

	    String theDevice   = studies.getProperty(theStudy);

	    IMEnv.debugLog("retrieveStudies:: Study: "+
			   theStudy + " Device: " + theDevice);
	    
            // device could be of format <user>@<device>
            String chk = theDevice;
            // Only the text after the first '@' is compared with the own id, e.g. "u@devB" is
            // checked as "devB".
            int atIdx  = chk.indexOf("@");
            if( atIdx != -1 ) 
                chk = chk.substring(atIdx + 1);

            // Determine whether the study is local or has to be
            // fetched through a neighbour device
            String neighbour;
            if( myself.equals(chk) ) { 
                isRemote = false;
                neighbour = myself;
            }
            else  {
                isRemote = true;
                // Check if the device has a route to it.
                neighbour = DotcomConfig.getConfig().getServerNameTowards(chk);
		if (neighbour == null) {
		    throw new IMException
			("EXCEPTION_COULD_NOT_DET_ROUTE_TWD", 
			 new String[]{theDevice});
		}
            }
            
            IMEnv.debugLog("retrieveStudies:: Neighbour Device: "+
			   neighbour);

	    // Studies whose devices are reached through the same neighbour share one vector and
	    // therefore one remote call.
	    Vector studyVector = m_devStudies.get(neighbour);
	    if (studyVector==null) {
		studyVector = new Vector();
		m_devStudies.put(neighbour, studyVector);
	    }

            StudyRetriever retriever = 
		new StudyRetriever(theStudy, theDevice, m_target, m_user);
	    
	    // The retriever is added before its setup steps, so it stays visible to logAndCleanup if
	    // one of those steps throws.
	    studyVector.add(retriever);

	    retriever.initRetrieve();
	    retriever.peerDependentSettings(callerDevice);
            // null marks a local study; remote studies pass the neighbour they are routed through.
            retriever.createOrUpdateStoreState((isRemote ? neighbour : null),
					       m_isForced);
	    retriever.reindexAndForwardExistingObjects(m_scriptContext, callerDevice);
            
	    // If studyowner, manage move/retrieve from owner's device
	    retriever.checkGetFromOwnerDevice(m_is, m_scriptContext, (isRemote ? neighbour : null));
	    
        } // while(enu.hasMoreElements())
	
	// now we have created a table of retrivers for each device, 
	// for each of the devices we need to retrive its studies
	
	Enumeration<String> devices = m_devStudies.keys();
	// The second phase starts only after every study has been prepared.
	while (devices.hasMoreElements()) {
	    String deviceID = devices.nextElement();
	    Vector<StudyRetriever> retrieve = m_devStudies.get(deviceID);
	    
	    IMEnv.debugLog("retrieveStudies:: Start retrieving studies from "+
			   deviceID);
	    
	    if (myself.equals(deviceID)) {
		retrieveFromLocalArchive(retrieve);
	    }
	    else {
		retrieveFromRemoteArchive(deviceID, retrieve);
	    }
	}
    }

    
    void retrieveFromLocalArchive (Vector<StudyRetriever> retrieve) 
	throws IMException {
	for (int i = 0; i < retrieve.size(); i++) {
	    StudyRetriever studySet = retrieve.elementAt(i);

	    // Retrievers already marked completed are skipped.
	    if (!studySet.isCompleted()) {
		studySet.getFromLocalArchive(m_scriptContext);
	    }
	}
    }

    void retrieveFromRemoteArchive (String deviceID, 
				    Vector<StudyRetriever> retrieve) 
	throws IMException {
	
	Helper.DEBUG("ArchiveRetrieve::retrieveFromRemoteArchive()");

	// Holds study id to the original device string (including any user@ part), so the neighbour
	// can route each study onward.
	Properties remoteStudies = new Properties();
		
	for (int i = 0; i < retrieve.size(); i++) {
	    StudyRetriever studySet = retrieve.elementAt(i);
	    
	    if (!studySet.isCompleted()) {
		Helper.DEBUG("retrieveFromRemoteArchive Study: " +
			     studySet.getStudy() + " Device: " +
			     studySet.getDevice());

		remoteStudies.setProperty(studySet.getStudy(), 
					  studySet.getDevice());
	    }
	}
        
        try {
	    RMIContext rmiCtx = 
		RMISubstitute.getContext(IMSession.getSession());

	  // A single remote call per neighbour; the response text is used only for debug output.
	  String response =  RMISubstitute.invokeThere(rmiCtx, deviceID, 
				  new ArchiveGetCall(m_scriptContext.toRmiSC(), remoteStudies, m_target, m_isForced));
            Helper.DEBUG("new archiveget runs BUU, result:"+response);
	}
	catch (Throwable e) {
	    // Any Throwable from the remote call goes to Helper.defaultCatch instead of propagating
	    // directly from here.
	    Helper.defaultCatch(e);
	}

	// Once the call is done, every retriever in the group is marked completed, so a later
	// logAndCleanup logs these studies as successes.
	for (int i = 0; i < retrieve.size(); i++) {
	    retrieve.elementAt(i).setCompleted(true);
	}
    }

    /**
     * A null error means success. With an error, only unfinished studies are logged with it, and
     * completed ones are logged as successes. Every retriever then gets cleanup with the failure
     * flag.
     */
    void logAndCleanup(String error) {
	boolean ok = false;

	IMEnv.debugLog("ArchiveRetrieve::logAndCleanup(" + error + ")");
	
	Enumeration<String> devices = m_devStudies.keys();
	while (devices.hasMoreElements()) {
	    String deviceID = devices.nextElement();
	    Vector<StudyRetriever> retrieve = m_devStudies.get(deviceID);

	    IMEnv.debugLog("ArchiveRetrieve::logAndCleanup() device: " + 
			   deviceID);

	    if (retrieve == null) {
		continue;
	    }
	    
	    // Recomputed for each device, but it depends only on error, so it is the same for all
	    // devices.
	    ok = (error == null);
	    
	    for (int i = 0; i < retrieve.size(); i++) {
		StudyRetriever retriever = retrieve.elementAt(i);

		String theStudy = retriever.getStudy();

		IMEnv.debugLog("ArchiveRetrieve::logAndCleanup() device: " +
			       retriever.getDevice() + " study " + theStudy);
		
		// we logDB && fileDelete even if !ok
		if (!ok && !retriever.isCompleted()) {
		    log(m_user, theStudy, callerDevice, error, 
			retriever.getDevice(), m_target);
		}
		else {
		    // log as success
		    log(m_user, theStudy, callerDevice, null, 
			retriever.getDevice(), m_target);
		}
		
		retriever.cleanup(!ok);
	    }
	}
    }

    /*
     * Create syslog-entries for the study which is processed. The
     * log-levels are:
     * 3: error message
     * 6: ok message
     */
    private static void log(String user, String study, String host,
			    String err, String device, String target) {
        // For a user@device entry, success is not logged and an error gets the device appended,
        // e.g. err "X" on "u@devB" becomes "X[u@devB]".
        int atIdx = device.indexOf("@");
        if( atIdx != -1 ) {
            if( err == null )
                return; // No success message from remote.
            else
                err += "[" + device + "]";
        }

	int logLevel = (err == null ? 6 : 3);
	String pname   = null;
	String pid     = null;
	String accno   = null;
	String date    = null;
	String modal   = null;
	String stydesc = null;
	
	/*
	 * move target description, only set for qr_move
	 */
	String port = "";
	
	// The action is archive_get for a plain device and qr_get for user@device; whenever a target
	// is given it becomes qr_move, and the target is recorded as "targetDevice:<target>".
	String archiveGet = (atIdx == -1 ? "archive_get" : "qr_get");
	if (target != null) {
	    archiveGet = "qr_move";
	    port = "targetDevice:" + target;
	}
	
	try {
	    // Looks up patient details by study UID in the table named by ARCHIVETBL; if no row
	    // matches or an SQLException occurs, these fields stay null and the entry is still
	    // written.
	    PreparedStatement ps = 
		IMEnv.getDB().prepareStatement("select PNAME, PID, ACCNO, " +
					       "THEDATE, THETIME, MODALITY," +
					       " STYDESCR from " +
					       IMEnvBase.getEnv("ARCHIVETBL") +
					       " where STYIUID=?");
	    try {
		ps.setString(1, study);
		ResultSet rs = ps.executeQuery();
		if (rs.next()) {
		    pname   = rs.getString("PNAME");
		    pid     = rs.getString("PID");
		    accno   = rs.getString("ACCNO");

		    date = rs.getString("THEDATE");
		    // THEDATE and THETIME are joined with an underscore; the time is left out when the
		    // date is null or empty.
		    if (date != null && !"".equals(date)) {
			date += "_" +rs.getString("THETIME");
		    }

		    modal   = rs.getString("MODALITY");
		    stydesc = rs.getString("STYDESCR");
		}
		rs.close();
	    } finally {
		ps.close();
	    }
	}
	catch (SQLException e) { }
	    
	// fall back to "system" when no user is known
	String userID = (user == null || "".equals(user)) ? "system":user;
	
	// Null fields are passed as they are; the level chosen above decides whether the entry is an
	// error or a success entry.
	OperLogEntry operLog = new OperLogEntry(OperLogEntry.LEVEL.STUDY, archiveGet);
	operLog.setField(OperLogEntry.FIELD.USER, userID);
	operLog.setField(OperLogEntry.FIELD.STUDY, study);
	operLog.setField(OperLogEntry.FIELD.PNAME, pname);
	operLog.setField(OperLogEntry.FIELD.MODALITY, modal);
	operLog.setField(OperLogEntry.FIELD.HOST, host);
	operLog.setField(OperLogEntry.FIELD.MESSAGE, err);
	operLog.setField(OperLogEntry.FIELD.PID, pid);
	operLog.setField(OperLogEntry.FIELD.ACCNO, accno);
	operLog.setField(OperLogEntry.FIELD.STUDYDATE, date);
	operLog.setField(OperLogEntry.FIELD.STUDYDESCR, stydesc);
	operLog.setField(OperLogEntry.FIELD.MOVETARGET, port);

	operLog.log(m_operLogger,logLevel);
    }

    /**
     * Gets the study from its owner device, or, if self is the
     * studyowner, re-sends it to the parent device.
     */
    public static Boolean rmiGetFromOwner(RMIContext rmiCtx, String study)
	throws SQLException, IMException, IOException, 
	       ClassNotFoundException, RMIException {

	// The study's storestate record decides whether this device is the owner and what its
	// ProcessMode is.
	StoreState storeState = new StoreState(study);
	storeState.load();

	// Not studyowner. Use StoreState's OwnerDevice
	if(!"yes".equals(storeState.getAttribute("StudyOwner"))) {
	    // "NULL" is the default returned when no OwnerDevice attribute exists, and it is treated
	    // as a missing owner.
	    String ownerDev = storeState.getAttribute("OwnerDevice","NULL");
	    if("NULL".equals(ownerDev))
		throw new IMException("Ownerdevice could not be detected for study " + study);
	    // If study was deleted, change ProcessMode first
	    boolean wantDelete = false;
	    // A deleted study first gets the default ProcessMode from self.rec (or "Process" if none
	    // is set) under exclusive mode; wantDelete records that Deleted must be restored if the
	    // fetch fails.
	    if("Deleted".equals(storeState.getAttribute("ProcessMode"))) {
		// Read default ProcessMode from self.rec
		String defaultMode = IMEnv.getConfigProperty((IMEnvBase.getEnv("CONF") + "/self.rec"),"ProcessMode","Process");
		Helper.INFOLOG("ArchiveRetrieve.getFromOwner: Set ProcessMode to " + defaultMode + " in storestate.rec for study " + study);
		Vector args = new Vector();
		args.add("--processmode");
		args.add(defaultMode);
		storeState.setMode( StoreState.EXCLUSIVE );
		storeState.modify(args);
		wantDelete = true;
	    }
	    // Get study from owner device
	    Boolean ret = (Boolean)RMISubstitute.invokeThere(rmiCtx,ownerDev,ArchiveRetrieve.class,"rmiGetFromOwner",new Object[] {study});

	    // The value from the owner decides between reindexing and restoring the Deleted mode; that
	    // value is also returned to this method's caller.
	    if(ret.booleanValue()) {
		// If successful, re-index the existing objects of the study
		Helper.INFOLOG("ArchiveRetrieve.getFromOwner: Re-index existing objects in study "+study);
		Vector cmd = new Vector();
		// Runs reindexStudy.sh with -b -m and the study id on the existing objects.
		cmd.add(IMEnvBase.getEnv("CASES_HOME")+"/reindexStudy.sh");
		cmd.add("-b");
		cmd.add("-m");
		cmd.add(study);
		Helper.runCommand((String[])cmd.toArray(new String[cmd.size()]),null);
	    }
	    else if(wantDelete) {
		// Otherwise set ProcessMode back to "Deleted"
		Helper.INFOLOG("ArchiveRetrieve.getFromOwner: Getting study from owner failed; restoring Deleted flag in storestate.rec for study " + study);
		Vector args = new Vector();
		args.add("--processmode");
		args.add("Deleted");
		storeState.setMode( StoreState.EXCLUSIVE );
		storeState.modify(args);
	    }
	    return ret;
	}
	else {
	    // Study is deleted, do nothing.
	    if("Deleted".equals(storeState.getAttribute("ProcessMode"))) {
		// A deleted study on the owner is reported as FALSE, which makes a requesting device put
		// its own Deleted mode back.
		return Boolean.FALSE;
	    }
	    else {
		// Study is present if self is studyowner. If parent is DBOnly, 
		// re-synchronize. Otherwise forward study to parent
		String parent = DotcomConfig.selfParent();
		// The owner can only resend to a parent, so a missing parent is an error.
		if(parent == null)
		    throw new IMException("Parent device was expected");
		// A DB-only parent is resynchronized; any other parent gets the study forwarded. TRUE is
		// returned once either call has returned.
		if(DotcomConfig.isParentDbOnly()) {
		    // Resynchronize
		    Helper.INFOLOG("ArchiveRetrieve.getFromOwner: Re-synchronizing "+study+" to "+parent);
		    StudySynchronizer.startTask(null, study, true);
		}
		else {
		    // Forward
		    Helper.INFOLOG("ArchiveRetrieve.getFromOwner: Re-forwarding "+study+" to "+parent);
		    StudyForwarder.forwardStudy(null, study, parent, null, 
						false, null);
		}
		return Boolean.TRUE;
	    }
	}
    }
}
