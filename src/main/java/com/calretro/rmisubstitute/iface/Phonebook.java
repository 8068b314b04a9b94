package com.calretro.rmisubstitute.iface;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.param.RmiObjectFingerprint;
import com.calretro.rmisubstitute.param.RmiScriptContext;
import com.calretro.rmisubstitute.param.dotcom.DotcomResult;
import com.calretro.rmisubstitute.param.multihub.MHStudyData;

import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;

/**
 * What the calls ask the host server to do, on the device where they run.
 */
public interface Phonebook {
    /** Retrieves the studies (study to device) for the calling device; null when all went. */
    String doArchiveGet(RMIContext context, RmiScriptContext taskContext, Properties studies, String target, boolean isForced) throws Exception;

    DotcomResult collectDotcomInfo(RMIContext context, boolean onlyAttached) throws Exception;

    /**
     * Unlike collectDotcomInfo, this declares no checked exception, so a merge has to handle its
     * own failures.
     */
    HashMap<String, DotcomResult> mergeDotcomInfo(RMIContext context, boolean onlyAttached, HashMap<String, DotcomResult> results);

    MHStudyData getMultiHubStudyData(RMIContext context, String study) throws Exception;

    /**
     * Takes no context, so the merge cannot depend on the caller or the user.
     */
    HashMap<String, String> mergeValidateResult(HashMap<String, String> results);

    /** Forwards a study of this device to the calling device. */
    void forwardStudy(RMIContext context, String study, RmiScriptContext taskContext) throws Exception;

    /** The fingerprints of the objects of a study of this device. */
    Vector<RmiObjectFingerprint> getStudyFingerprint(RMIContext context, String study) throws Exception;
}
