/*
 * Collects multi-hub data for one study. Only a DB-only server fans out, to the devices the helper
 * lists as holding the study, and it leaves itself out; any other server calls no peers and
 * returns just its own phonebook result.
 */
package com.calretro.rmisubstitute.call.datacollector;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RmiSubstituteStub;
import com.calretro.rmisubstitute.param.multihub.MHStudyData;

import java.util.LinkedList;

public class MultiHubStudyDataCollector extends AbstractDataCollector<MHStudyData> {
    private static final long serialVersionUID = 1L;
    public final static String CALLNAME = CALLPREFIX + "MultiHubStudyData";

    final private String m_study;

    @Override
    public String getCallName() {
        return CALLNAME;
    }

    public MultiHubStudyDataCollector(final String study) {
        m_study = study;
    }

    @Override
    protected Iterable<String> getPeerDevices(final RMIContext context) throws Exception {
        // The same isSelfDbOnly test drives skipThisServer, so the two methods stay in step.
        if (DOTCOMHELPER.isSelfDbOnly()) {
            return DOTCOMHELPER.getDevicesHavingStudy(m_study);
        }
        return new LinkedList<String>();
    }

    @Override
    protected boolean skipThisServer() {
        return DOTCOMHELPER.isSelfDbOnly();
    }

    @Override
    protected MHStudyData runSingle(final RMIContext context) throws Exception {
        return RmiSubstituteStub.getPhonebook().getMultiHubStudyData(context, m_study);
    }
}
