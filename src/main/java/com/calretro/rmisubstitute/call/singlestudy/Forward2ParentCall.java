package com.calretro.rmisubstitute.call.singlestudy;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RmiSubstituteStub;
import com.calretro.rmisubstitute.call.AbstractSingleCall;
import com.calretro.rmisubstitute.param.RmiScriptContext;

import java.io.Serializable;

/**
 * Single call sent to the owner device of a study: it forwards the study to the calling device.
 * A failure does not throw; it comes back in the Result.
 */
public class Forward2ParentCall extends AbstractSingleCall<Forward2ParentCall.Result> {
    private static final long serialVersionUID = 1L;
    public static final String CALLNAME = "Single.Forward2ParentCall";

    /** Whether the forward was started, and if not, why. */
    public static class Result implements Serializable {
        private static final long serialVersionUID = 1L;
        public boolean m_succeeded;
        /**
         * The Throwable travels back serialized, so its class must be loadable on the device that
         * receives the Result.
         */
        public Throwable m_error;
    }

    private final String m_study;
    private final RmiScriptContext m_taskContext;

    public Forward2ParentCall(String study, RmiScriptContext taskContext) {
        m_study = study;
        m_taskContext = taskContext;
    }

    @Override
    public String getCallName() {
        return CALLNAME;
    }

    /**
     * Only Exception is caught. An Error is not caught and propagates out of run.
     */
    @Override
    public Result run(RMIContext context) {
        Result result = new Result();
        try {
            RmiSubstituteStub.getPhonebook().forwardStudy(context, m_study, m_taskContext);
            // Set only after forwardStudy returns. A returned Result therefore has either
            // m_succeeded true or m_error set.
            result.m_succeeded = true;
        } catch (Exception e) {
            result.m_error = e;
        }
        return result;
    }
}
