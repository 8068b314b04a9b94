package com.calretro.rmisubstitute.call.studybatch;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RmiSubstituteStub;
import com.calretro.rmisubstitute.param.RmiObjectFingerprint;

import java.io.Serializable;
import java.util.Vector;

/**
 * Gets the fingerprints of the objects of one study, through the phonebook of this device.
 */
public class StudyGetFingerprintExecutable implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Holds no fields, so serializing it carries no data. The study comes in as an argument.
     */
    public Vector<RmiObjectFingerprint> run(RMIContext context, String study) throws Exception {
        return RmiSubstituteStub.getPhonebook().getStudyFingerprint(context, study);
    }
}
