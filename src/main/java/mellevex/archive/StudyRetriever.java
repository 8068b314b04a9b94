package mellevex.archive;

import com.calretro.rmisubstitute.call.singlestudy.Forward2ParentCall;

import mellevex.dcprocessing.StudyForwarder;
import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomDevice;
import mellevex.exception.IMException;
import mellevex.http.RMISubstitute;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.jsputil.StudyToolbox;
import mellevex.taskd.IMScriptContext;
import mellevex.util.Helper;
import mellevex.util.ReferenceCounter;
import mellevex.util.RepositoryHandler;
import mellevex.util.StoreState;
import mellevex.util.Syslog;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

/** This class contains data and functions related to the retrieval of a single
 * study from this archive device.
 * The general flow of things should be something like this. First call the
 * constructor with study and dev info. Then call the initRetrieve() function,
 * which creates a STUDYDIR reference for this archive branch, in case retrieve
 * is automatic. Then call peerDependentSettings() function which sets some
 * modifications according to the requesting device. Then call
 * createOrUpdateStoreState() function to apply the modifications. Then call
 * getStudy() function to find out which study is being processed. Then call
 * checkGetFromOwnerDevice() function, which checks if this study has an owner
 * device then it sends the study to this device, or if the study is on the
 * CWL parent archive. Then call isCompleted() to figure out if study didn't
 * get from archive yet, or the child device didn't ask for it. Then call
 * getFromLocalArchive() function if the study isn't here yet, which triggers
 * a task to get this study. Or call reindexAndForwardExistingObjects()
 * function if child device has already asked for this study. In the end call
 * cleanup() function to release resources and remove non-necessary reference,
 * also inform if operation failed. */
class StudyRetriever
{
    /** Study UID of the study data requested to be retrieved. */
    String m_study;
    
    /** The device who requested the study. */
    String m_device;
    
    /** Associated archive to retrieve to. */
    String m_target;
    
    /** Dotcom system user who initiated the retrieve. Can be null if not specified. */
    String m_user;
    
    /** A vector which contains on-the-fly modifications to the storestate.rec
     * file of this study. */
    Vector<String> m_modStorestate;
    
    /** StoreState object of the requested study. */
    StoreState m_storestate;
    
    /** Pre-calculated STUDYDIR reference name to be set, if requested device
     * differs from study's stage destination. */
    String m_stagedReference;
    
    /** Pre-calculated STUDYDIR reference name to be set, if requested device
     * differs from the moved-from location. */
    String m_ownerReference;
    
    /** STUDYDIR reference which came from the archive branch as automatic get. */
    String m_getReference;
    
    /** Indicates if storestate.rec file of study being locked or not. Useful for finally. */
    boolean m_isStoreStateLocked;
    
    /** Flag to indicate if study is completed or not. Completed means both getting
     * the study and forwarding objects to the child is completed by this instance. */
    boolean m_isCompleted;
    
    /** Class constructor. Stores study and requesting device info for internal
     * use. Creates a StoreState instance for the study. Initializes variables
     * but sets nothing up in storestate or anywhere else. Remember to call
     * initRetrieve() function after this.
     * @param study_in Study Uid of the study to be retrieved.
     * @param device_in This is the device that requested a retrieve context. */
    StudyRetriever(String study_in, String device_in, String target, String user_in)
    {
        // The requesting device id chooses the retrieve path: no '@' skips the archive branch
        // reference, a leading '@' runs the local archive get, and "qr@..." goes to the Quick
        // Retrieve server named before the '@'.
        m_study = study_in;
        m_device = device_in;
        m_user = user_in;
        m_storestate = new StoreState(study_in);
        m_getReference = null;
        m_isStoreStateLocked = false;
        m_modStorestate = new Vector<String>();
        m_stagedReference = null;
        m_ownerReference = null;
        m_isCompleted = false;
        // A non-null target marks a queue retriever: every later step except getFromLocalArchive
        // returns at once, so no lock, storestate change or reference is ever made for it.
        m_target = target;
    }

    /** Get the current study uid.
     * @return Current study uid. */
    String getStudy()
    {
        return m_study;
    }
    
    /** Get the current device uid.
     * @return Current device uid. */
    String getDevice()
    {
        return m_device;
    }

    /** There are two operations to do before any updates to storestate.rec file
     * can be applied. First lock the storestate.rec file this can be detected as
     * throwing an exception. Next create a STUDYDIR ref for this branch.
     * @throws IMException */
    void initRetrieve() throws IMException
    {
        IMEnv.debugLog("StudyRetriever:initRetrieve()" +
                                " Study: " + m_study + " Device: " + m_device);
        // With a target set, the storestate is never locked or backed up, which is why cleanup()
        // also returns early for such instances.
        if ( m_target != null )
        {
            return;
        }
        try // To check lock possibility in storestate file.
        {
            // Try to get lock on storestateFile
            if ( !m_storestate.lock() )
            {
                IMEnv.debugLog("StudyRetriever: storestate.rec file of study " +
                        m_study + " cannot be locked");
                throw new IMException ("EXCEPTION_COULD_NOT_GET_LOCK",
                                       new String[] {m_study});
            }
            // Set only after a successful lock so that cleanup() unlocks just what this instance
            // actually holds.
            m_isStoreStateLocked = true;
        }
        catch (Throwable e)
        {
            IMEnv.debugLog("StudyRetriever: storestate.rec file of study " +
                    m_study + " cannot be locked");
            throw new IMException ("EXCEPTION_COULD_NOT_GET_LOCK",
                                       new String[] {m_study});
        }
        // Keep a copy of the original storestate data.
        m_storestate.load();
        m_storestate.backup();
        // A device id without '@' gets no archive branch reference.
        if ( m_device.indexOf('@') == -1 )
        {
            return;
        }
        // Create a ref to this archive branch.
        m_getReference = "archive_" + m_device + "_get";
        if ( ReferenceCounter.createReference("STUDYDIR", m_study, m_getReference) )
        {
            IMEnv.debugLog("createReference(\"STUDYDIR\"," + m_study +
                           ",\"" + m_getReference + "\") returned: true");
        }
        else
        {
            IMEnv.debugLog("createReference(\"STUDYDIR\"," + m_study +
                           ",\"" + m_getReference + "\") returned: false");
            // Clearing the name on failure keeps removeGetReference() from removing a reference
            // this instance never created.
            m_getReference = null;
        }
    }

    /** According to peer device, we will have to change and create some
     * different operations. If there is no peer device specified nothing is
     * changed.
     * @param forDevice_in Name of the device who requested this retrieve. Can
     *                     be null. */
    void peerDependentSettings ( String forDevice_in )
    {
        if ( m_target != null )
        {
            return;
        }
        if ( forDevice_in == null ) // Get request is not coming from a device.
        {
            return ;
        }
        IMEnv.debugLog("StudyRetriever: Request from  " + forDevice_in );
        // If this device is not an owner device.
        if ( !forDevice_in.equals(m_storestate.getAttribute("OwnerDevice")) )
        {
            // Set the staging destination to forDevice.
            m_modStorestate.add("--setstaged");
            m_modStorestate.add(forDevice_in);
            IMEnv.debugLog("StudyRetriever: --setstaged  " + forDevice_in );
            // Only a known device which is not "DB only" gets the staged
            // reference.
            DotcomDevice forDevice = DotcomConfig.getConfig().getDevice(forDevice_in);
            // An unknown device or a "DB only" device receives no files, so no staged reference is
            // kept to hold the study directory for it.
            if ( forDevice == null || forDevice.isDbOnly() )
            {
                return;
            }
            // To hold reference on the study directory until images get moved
            // to staged device.
            m_stagedReference = "child_" + forDevice_in;
            IMEnv.debugLog("StudyRetriever: staged reference: " + m_stagedReference );
        }
        return;
    }

    /** This will check study existence and apply all the related operations
     * accordingly. Either if study is here or not, storestate.rec modifications
     * should be done and STUDYDIR references should be changed here.
     * @param ownerDevice_in Requesting device, if it is an owner.
     * @return True if study is here or was already asked for, false if the
     * storestate was set up for a new retrieve.
     * @throws IMException */
    boolean createOrUpdateStoreState( String ownerDevice_in, boolean isForced ) throws IMException
    {
        if ( m_target != null )
        {
            // queue retriever.
            return true;
        }
        // If processmode is not "Delete", then we did already ask for it.
        if ( "Deleted".equals(m_storestate.getAttribute("ProcessMode", "Deleted")) &&
             "None".equals(m_storestate.getAttribute("StageState", "None")) )
        {
            IMEnv.debugLog("StudyRetriever::createStoreState() "+
                           "The study isn't here and didn't get from archive yet");
            // We choose the devices archive process mode and set the study
            // as staged.
            String archiveProcessMode =
            IMEnv.getConfigProperty(IMEnvBase.getEnv("CONF") + "/self.rec",
            	        "ProcessMode", "Process");
            m_modStorestate.add("--processmode");
            m_modStorestate.add(archiveProcessMode);
            m_modStorestate.add("--stagestate");
            m_modStorestate.add("Staged");
            IMEnv.debugLog("StudyRetriever::createStoreState() " +
                           "OwnerDevice in the storestate.rec: [" +
                           m_storestate.getAttribute("OwnerDevice") + "]");
            IMEnv.debugLog("StudyRetriever::createStoreState() " +
                           "ownerDevice parameter: [" + ownerDevice_in + "]");
            // No owner device recorded yet.
            if ( null == m_storestate.getAttribute("OwnerDevice") )
            {
                // Update the storestate.rec file, updating the "retrieved" property.
                m_modStorestate.add("--retrieved");
                m_modStorestate.add("yes");
                // AC or PET
                if ( ownerDevice_in == null )
                {
                    m_modStorestate.add("--owner");
                    m_modStorestate.add("yes");
                }
                // Study is moved to/from another device, the origin device will
                // now be the owner device. Create a ref for this device.
                else
                {
                    // Update the owner device of the storestate.rec file.
                    m_modStorestate.add("--setowner");
                    m_modStorestate.add(ownerDevice_in);
                    m_ownerReference = "child_" + ownerDevice_in;
                    IMEnv.debugLog("StudyRetriever::createStoreState() " +
                                   "ownerReference has been set for " + m_study +
                                   " :: " + m_ownerReference);
                }
            }
            // Peer settings added by peerDependentSettings() are applied in this same modify()
            // call as the new retrieve settings.
            m_storestate.modify(m_modStorestate);
            // Now apply the staged and owner references while the storestate is still locked.
            if ( m_stagedReference != null )
            {
                // The staged reference is created before unlocking so no other process sees the
                // new staged state without the reference holding the study directory.
                ReferenceCounter.createReference("STUDYDIR", m_study,
                                                 m_stagedReference);
            }
            if ( m_ownerReference != null )
            {
                ReferenceCounter.createReference("STUDYDIR", m_study,
                                                 m_ownerReference);
            }
            // Release all locks
            m_storestate.unlock();
            m_isStoreStateLocked = false;
            // Record the user who initiated this retrieve.
            Helper.writeTextFile(StudyToolbox.getStudyDir(m_study)+"/.info/user",m_user);
            return false;
        } // End of "study Deleted and not asked yet" block.
        else
        {
            IMEnv.debugLog("StudyRetriever::createStoreState() "+
                           "The study is here, or someone already asked for it");
            IMEnv.debugLog("StudyRetriever::createStoreState() " +
                    "isForced: " + isForced +
                    "; Stage State: " +
                    m_storestate.getAttribute("StageState", "None"));
            // With no peer settings there is nothing to write, so the storestate.rec file is left
            // untouched.
            if ( !m_modStorestate.isEmpty() ) // Apply the changes.
            {
                m_storestate.modify(m_modStorestate);
                IMEnv.debugLog("StudyRetriever::createStoreState() " +
                        "applying storestate.rec changes: " +
                        Helper.toString(m_modStorestate));
                if ( m_stagedReference != null )
                {
                    IMEnv.debugLog("StudyRetriever::createStoreState() " +
                            "applying staged reference: " + m_stagedReference);
                    ReferenceCounter.createReference("STUDYDIR", m_study,
                                                     m_stagedReference);
                }
            }
            // Release all locks
            m_storestate.unlock();
            m_isStoreStateLocked = false;
            // If not forced, we are done; if forced, only when the stage
            // state is None.
            IMEnv.debugLog("StudyRetriever::createStoreState() isForced: " + isForced +
                    "; Stage State: " +
                    m_storestate.getAttribute("StageState", "None"));
            // Example: isForced false gives completed true; isForced true with StageState "Staged"
            // gives false, so the caller goes on to get the study again.
            m_isCompleted = !isForced ||
                              "None".equals(m_storestate.getAttribute("StageState", "None"));
            IMEnv.debugLog("StudyRetriever::createStoreState() isCompleted: " + m_isCompleted);
            return true;
        }
    }

    /** When the study is deleted at the CWL, try to get it from the owner
     * device; if that fails, set the given archive device as owner.
	 *
	 * @param archiveDevice_in This is the device we ask if we get no owner device to send to
	 *         us
     * @throws IMException */
    void handleDeletedAtCwl(String archiveDevice_in) throws IMException
    {
    	String imStudyTable = IMEnv.getEnv("STUDYTBL");
    	String imStdeDbname = IMBaseFieldManager.staticGetDbName("STDE");
    	String imSyuiDbname = IMBaseFieldManager.staticGetDbName("SYUI");

    	// The study table and column names come from configuration, while the study uid is bound
    	// as a parameter.
    	String queryString =
    		"select " + imStdeDbname + " from " + imStudyTable +
    			" where " + imSyuiDbname + "=?";

        IMEnv.debugLog("StudyRetriever::handleDeletedAtCwl() query: " + queryString);

		ResultSet rs = null;
        boolean studyDeleted = false;

		try
		{
			PreparedStatement statement = IMEnv.getDB().prepareStatement(queryString);
			try
			{
				statement.setString(1, m_study);
				rs = statement.executeQuery();

				if (rs.next())
				{
					String value = rs.getString(imStdeDbname);
					// Any value other than exactly "no", including null, counts as deleted; with no
					// matching row the study counts as not deleted.
					studyDeleted = !("no".equals(value));
				}

				rs.close();
			}
			finally
			{
				statement.close();
			}
		}
		catch (SQLException sqlEx)
		{
			Helper.ERRORLOG("SQL error in StudyRetriever.handleDeletedAtCwl(): "+sqlEx.getMessage());
            // The get reference is dropped on every path that leaves the study untouched, so the
            // branch does not keep holding the study directory.
            removeGetReference();
			throw new IMException();
		}

		if (!studyDeleted)
		{
        	IMEnv.debugLog("StudyRetriever::handleDeletedAtCwl() study is not Deleted " + m_study);
			return ;
		}

		// First try to get it from the owner device
    	IMEnv.debugLog("StudyRetriever::handleDeletedAtCwl() study is Deleted " + m_study +
                       "; try to get from owner device");
    	// Stays false if rmiGetFromOwner throws, so an exception falls through to making the
    	// archive device the owner.
    	Boolean rmiGetSuccess = false;

    	try
		{
			rmiGetSuccess = ArchiveRetrieve.rmiGetFromOwner(null, m_study);
		}
		catch (Exception ex)
		{
			Helper.ERRORLOG("StudyRetriever.handleDeletedAtCwl():"
					+ " exception in rmiGetFromOwner for study "+ m_study + ": " + ex.getMessage());
		}

		if (rmiGetSuccess)
		{
			IMEnv.debugLog("StudyRetriever::handleDeletedAtCwl() getting " + m_study +
                           " from owner device has started");
			m_isCompleted = true;
            removeGetReference();
            return;
		}

		IMEnv.debugLog("StudyRetriever::handleDeletedAtCwl() could not get " + m_study +
                       " from owner device; setting owner to archive branch " + archiveDevice_in);

		if (null == archiveDevice_in)
		{
			Helper.ERRORLOG("Archive device is null");
            removeGetReference();
			throw new IMException();
		}

		Vector<String> storestateArgs = new Vector<String>();

		storestateArgs.add("--setowner");
		storestateArgs.add(archiveDevice_in);

		// The previous owner becomes the staging destination, so the study can still be sent there
		// after the archive takes ownership.
		String ownerDev = m_storestate.getAttribute("OwnerDevice");
		if (ownerDev != null)
		{
			storestateArgs.add("--setstaged");
			storestateArgs.add(ownerDev);
		}

    	storestateArgs.add("--stagestate");
    	storestateArgs.add("Staged");

        // Exclusive mode is needed because this path runs without the lock, which
        // createOrUpdateStoreState() has already released.
        m_storestate.setMode(StoreState.EXCLUSIVE);
        m_storestate.modify(storestateArgs);		
	}

    /** This will check if this study has an owner device and send it there. If
     * there is no owner device then skip this step.
     * @param session Session of the caller -in a web application.
     * @throws IMException */
    void checkGetFromOwnerDevice( IMSession session, IMScriptContext context, String archiveDevice_in )
    		throws IMException
    {
        if (m_target != null)
        {
            return;
        }
    	if (m_isCompleted)
        {
    		IMEnv.debugLog("StudyRetriever::checkGetFromOwnerDevice() "+
                           m_study + " has already been completed ");
    		return;
        }
	    // On a "DB only" device the owner check is replaced by the CWL deleted check, and
	    // m_isCompleted is set only if the owner get started.
	    if ( DotcomConfig.selfDevice().isDbOnly() )
	    {
	    	handleDeletedAtCwl(archiveDevice_in);
	    	return;
	    }

        IMEnv.debugLog("StudyRetriever::checkGetFromOwnerDevice() ownerReference for " +
                       m_study + " is " + m_ownerReference);
        // An owner reference means the requesting device was just recorded as owner, so asking
        // that device to forward the study back would be pointless.
        if ( m_ownerReference != null )
        {
            return;
        }
	    // See if that study has an owner device, if so we will retrieve the
	    // complete study from that device.
	    String ownerDevice = m_storestate.getAttribute("OwnerDevice");
	    // If there is no owner device continue.
	    if ( ownerDevice == null )
	    {
	        return;
	    }
	    IMEnv.debugLog("StudyRetriever::checkGetFromOwnerDevice() " +
                       "ownerDevice in storestate.rec is " + ownerDevice);
	    // Ask the owner device for a forward to this device.
	    try
	    {
	        // Get all images from the owner of this study.
		    Forward2ParentCall.Result fwdParent =
		    RMISubstitute.invokeThere(
		            RMISubstitute.getContext(session), ownerDevice,
		            new Forward2ParentCall(m_study, context.toRmiSC()));
		    // If execution failed then we stop here.
		    if (!fwdParent.m_succeeded)
		    {
		        if ( fwdParent.m_error != null )
		        {
		            Helper.defaultCatch(fwdParent.m_error);
		        }
	            throw new IMException("EXCEPTION_FORWARDING_STUDY_FROM_OWNER",
                                      new String[]{m_study, ownerDevice});
		    }
	    }
	    catch (IMException ex)
	    {
	        // IMExceptions pass through unchanged so the forwarding error keeps its study and
	        // device arguments; anything else is wrapped.
	        throw ex;
	    }
	    catch (Throwable ex)
	    {
	        throw new IMException("EXCEPTION_CHECKING_OWNER",
                                  new String[]{ex.getMessage()});
	    }
	    m_isCompleted = true;
    }

    /** @return True if study is completed, false if not. */
    boolean isCompleted()
    {
        return m_isCompleted;
    }

    void setCompleted( boolean complete_in )
    {
        // The reference is forgotten, not removed, so it stays in place after this point and
        // cleanup() will not remove it.
        m_getReference = null;
        m_isCompleted = complete_in;
    }

    /** Starts a task which gets this study from the local archive or from the
     * Quick Retrieve server, depending on the device.
     * @param context Context used to create the child task.
     * @throws IMException */
    void getFromLocalArchive( IMScriptContext context )
    		throws IMException
    {
        IMEnv.debugLog("StudyRetriever::getFromLocalArchive()");
        try
        {
        	// if it is not from another branch
            int atIndex = m_device.indexOf("@");
            // With no '@' no task is started here, yet the method still marks the study completed.
            if (atIndex == -1)
            {
                Syslog.debugLog("StudyRetriever::getFromLocalArchive()",
                		"Retrieve from local Enterprise Archive to a child server");
            }
            else if (atIndex == 0)
            {
        		// run the get script on a class task if it is local archive
        		StringBuffer command = new StringBuffer(256);
        		command.append(
        		        Helper.convertPathForJavaTask(IMEnvBase.getEnv("ARCHIVE_HOME")))
        		       .append(".Get") ;
        		// The study uid is only wrapped in double quotes on this class task command,
        		// unlike the shell-quoted QR command.
        		command.append(" -s \"").append(m_study).append("\"");
        		context.createChildTask("ARCHIVE_GET_STUDY",
        				                command.toString(),"class");
            }
            else // qr_device@...
            {
                String qrDeviceId = m_device.substring(0, atIndex);
                // Example: a device id of "@x" has atIndex 0 and takes the branch above, so an
                // empty id here is only reachable from a blank prefix.
                if ("".equals(qrDeviceId))
                {
                    throw new IMException("Invalid QR device ID");
                }
                // By default the study is retrieved to this device; a target archive replaces the
                // destination option.
                String destination = " -d \"SELF\"";
                if ( m_target != null )
                {
                    destination = " -a " + shellQuote(m_target);
                }
        		// Initiate retrieve from the remote Quick Retrieve server.
        		// For now I will not wait for end of the retrieve.
        		String command = IMEnvBase.getEnv("QR_HOME") +
                    "/retrieve.sh -h " + shellQuote(qrDeviceId) + destination +
                                         " -s " + shellQuote(m_study) ;
                String retPriorKey = null;
                if ( m_user != null )
                {
                    // Only retrieves started by a named user other than "autoretriever" get the
                    // priority key; null or "autoretriever" leaves it null.
                    if ( !"autoretriever".equals(m_user) )
                    {
                        retPriorKey = "DELTA_QR_RETRIEVE_PRIOR";
                    }
                    command = command + " -u " + shellQuote(m_user);
                }                

                context.createChildTask("QR_RETRIEVE", command,"sh", retPriorKey);
            }
        }
        catch (Throwable ex)
        {
        	IMEnv.debugLog("StudyRetriever::getFromLocalArchive() " +
                    	   "Error when getting study from archive [" +
                    	   ex.getMessage() + "]");
            throw new IMException("EXCEPTION_GETTING_STUDY_FROM_ARCHIVE",
                                  new String[]{ex.getMessage()});
        }
        // The get reference is handed over to the started task rather than removed, and cleanup()
        // will then leave it in place.
        m_getReference = null;
        m_isCompleted = true;
    }

    /** This will list all data objects of the local archive, reindex them if
     * needed and forward the study to the requesting device.
     * @param context Context used for forwarding.
     * @throws IMException */
    void reindexAndForwardExistingObjects( IMScriptContext context, String device_in )
    		throws IMException
    {
        if (m_target != null)
        {
            return;
        }
        String studyDir =
        	RepositoryHandler.getLocation(RepositoryHandler.DATA, m_study);
        // First prepare a file array which lists data objects.
        File file = new File(studyDir);
        int objectNumber = 0;
        boolean reindexNeeded = false;
        String[] dataObjectUids = file.list();
        if ( dataObjectUids != null )
        {
            for ( int i = 0 ; i< dataObjectUids.length ; i ++ )
            {
                // Dot files such as the .info directory are not data objects and are not counted.
                if ( dataObjectUids[i].startsWith(".") )
                {
                    continue;
                }
                objectNumber ++;
                ReferenceCounter dataObjRefCounter =
                    new ReferenceCounter("OBJECTFILE",
                                         m_study + "/" + dataObjectUids[i]);
                dataObjRefCounter.load();
                // An object counts as indexed if either the database or the dcreg referrer holds
                // it.
                if (  !dataObjRefCounter.containsReferrer("database") &&
                      !dataObjRefCounter.containsReferrer("dcreg") )
                {
                    // An object isn't indexed, should be reindexed.
                    reindexNeeded = true;
                }
            }
        }
        // True if there are some objects and all of them got indexed.
        boolean wholeStudyReindexed = ( objectNumber > 0 && !reindexNeeded );
        if ( wholeStudyReindexed )
        {
        	removeGetReference();
        }
        else if ( reindexNeeded ) // Some objects are not indexed, reindex the study.
        {
            try
            {
                IMEnv.debugLog("StudyRetriever::reindexAndForwardExistingObjects() " +
                		"Reindex existing objects of " + m_study);
                String[] cmdArr = new String[5];
                String[] envArr = new String[1];
                cmdArr[0] = IMEnvBase.getEnv("CASES_HOME") + "/reindexStudy.sh";
                // Helper.runCommand returns after the script starts; the reindex itself runs in
                // the background, so the get reference is released before it finishes.
                cmdArr[1] = "-b"; cmdArr[2] = "-m"; cmdArr[3] = "-e";
                cmdArr[4] = m_study;
                envArr[0] = "HOME=" + IMEnvBase.getEnv("HOME");
                IMEnv.debugLog("StudyRetriever::reindexAndForwardExistingObjects()" +
                		" start reindexing " + m_study + " in the background");
    		    Helper.runCommand( cmdArr, envArr );
    		    IMEnv.debugLog("StudyRetriever::reindexAndForwardExistingObjects() reindex returned");
    		    removeGetReference();
            }
            catch (Throwable ex)
            {
            	IMEnv.debugLog("StudyRetriever::reindexAndForwardExistingObjects()" +
                    	       " Error when reindexing existing objects [" +
                    	       ex.getMessage() + "]");
                throw new IMException("EXCEPTION_REINDEX_OBJECTS",
                                      new String[]{ex.getMessage()});
            }
        }
        // Forward this study to the requesting device unless it is DbOnly.
        if ( device_in != null )
        {
            // The device must be known to the configuration here; an unknown device_in raises a
            // NullPointerException.
            if ( DotcomConfig.getConfig().getDevice(device_in).isDbOnly() )
            {
                IMEnv.debugLog("StudyRetriever::reindexAndForwardExistingObjects() " +
                		       "Retrieve is initiated from CWL parent; do not forward " +
                		       "existing objects of " + m_study + " to " + device_in);
                // Only update the completed flag if this device is also dbonly.
                if ( DotcomConfig.selfDevice().isDbOnly() )
                {
                    IMEnv.debugLog("StudyRetriever::reindexAndForwardExistingObjects() " +
                    "Set is Completed to " + wholeStudyReindexed);
                    m_isCompleted = wholeStudyReindexed;
                }
                return ;
            }
    		try
    		{
        		IMEnv.debugLog("StudyRetriever::reindexAndForwardExistingObjects() " +
        					   "Forward existing objects of " + m_study + " to " +
                               device_in);
                // We need to delete old prp data belonging to this device.
                File prpFile = new File(studyDir + "/.info/prp." + device_in );
                // Old prp data for this device is removed first so the forward sends every object
                // again.
                if ( prpFile.exists() )
                {
                    prpFile.delete();
                }
           		StudyForwarder.forwardStudy( context,
                                             m_study,
                                             device_in,
                                             "retrieve" + (m_user==null?"":"/"+m_user), false, null);
                IMEnv.debugLog("StudyRetriever: forward returned");
    		}
    		catch (Throwable ex)
    		{
            	IMEnv.debugLog("StudyRetriever::reindexAndForwardExistingObjects()" +
                	           " Error when forward study to " + device_in +
                	           " [" +  ex.getMessage() + "]");
    			throw new IMException("EXCEPTION_FORWARD_STUDY",
                                      new String[]{device_in, ex.getMessage()});
    		}
        }
        IMEnv.debugLog("StudyRetriever::reindexAndForwardExistingObjects() Set is Completed to " + wholeStudyReindexed);
        // Even after a successful forward, the study counts as complete only if every object was
        // already indexed.
        m_isCompleted = wholeStudyReindexed;
    }

    /** Quotes a value as a single shell word. */
    private static String shellQuote(String value)
    {
        // Example: it's becomes 'it'\''s', which the shell reads as one word.
        return "'" + value.replace("'", "'\\''") + "'";
    }

    void removeGetReference()
    {
        if ( m_getReference != null )
        {
            IMEnv.debugLog("removeReference(\"STUDYDIR\"," +  m_study +
                           ",\"" + m_getReference + "\")");
        	ReferenceCounter.removeReference("STUDYDIR", m_study, m_getReference);
        	m_getReference = null;
        }
    }
/** Cleanup all references. If after all jobs everything is fine, then call
     * this function with false. If any error happened, call it with true: if
     * the study is not completed, it restores the storestate backup, removes
     * staged and owner references and finally the reference put by the
     * archive branch. In any case the storestate lock is released. */
    void cleanup( boolean error_in )
    {
        if (m_target != null)
        {
            return;
        }
        // After a completed step a task or another device already relies on the state, so an error
        // leaves the storestate and references in place.
        if ( error_in && !m_isCompleted )
        {
            m_storestate.restore();
            if ( m_stagedReference != null )
            {
                ReferenceCounter.removeReference("STUDYDIR", m_study, m_stagedReference);
            }
            if ( m_ownerReference != null )
            {
                ReferenceCounter.removeReference("STUDYDIR", m_study, m_ownerReference);
            }
            removeGetReference();
        }
        if ( m_isStoreStateLocked )
        {
            m_storestate.unlock();
        }
    }
}
