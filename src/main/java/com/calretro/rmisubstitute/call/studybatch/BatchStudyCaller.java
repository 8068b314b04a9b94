package com.calretro.rmisubstitute.call.studybatch;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.param.RmiObjectFingerprint;

import java.util.HashMap;
import java.util.Vector;

/**
 * Runs a per-study executable for a batch of studies.
 */
public class BatchStudyCaller {

    /** Runs the executable for each study; the results, by study, in one map. */
    public static HashMap<String, Vector<RmiObjectFingerprint>> makeCallCombined(RMIContext context, String[] studies,
                                                                              StudyGetFingerprintExecutable executable) throws Exception {
        HashMap<String, Vector<RmiObjectFingerprint>> results = new HashMap<String, Vector<RmiObjectFingerprint>>();
        // Studies run one after another. The first exception aborts the batch and discards the
        // results gathered so far. A repeated study runs again, and its later result replaces the
        // earlier one.
        for (String study : studies) {
            results.put(study, executable.run(context, study));
        }
        return results;
    }
}
