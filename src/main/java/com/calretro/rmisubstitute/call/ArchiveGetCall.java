/*
 * Wraps an archive-get request as a named single call: the constructor captures the script
 * context, study properties, target and forced flag, and run hands them with the caller's
 * RMIContext to the phonebook's doArchiveGet, returning its String result.
 */
package com.calretro.rmisubstitute.call;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RmiSubstituteStub;
import com.calretro.rmisubstitute.param.RmiScriptContext;

import java.util.Properties;

public class ArchiveGetCall extends AbstractSingleCall<String> {
    private static final long serialVersionUID = 1L;
    public static final String CALLNAME = "Single.ArchiveGetCall";
    private final RmiScriptContext taskContext;
    private final Properties m_studies;
    private final String m_target;
    private final boolean m_isForced;

    @Override
    public final String getCallName() {
        return CALLNAME;
    }

    public ArchiveGetCall(final RmiScriptContext taskContext, final Properties studies, final String target, final boolean isForced) {
        this.taskContext = taskContext;
        m_studies = studies;
        m_target = target;
        m_isForced = isForced;
    }

    @Override
    public String run(final RMIContext context) throws Exception {

        // Nothing is checked here; the captured fields go to doArchiveGet exactly as the
        // constructor received them.
        return RmiSubstituteStub.getPhonebook().doArchiveGet(context, taskContext, m_studies, m_target, m_isForced);
    }
}
