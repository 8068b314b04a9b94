/*
 * Runs a validation across the peer types in RmiPeerType.C and hands the collected map to the
 * phonebook's mergeValidateResult.
 */
package com.calretro.rmisubstitute.call.datacollector;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RmiPeerType;
import com.calretro.rmisubstitute.RmiSubstituteStub;

import java.util.HashMap;
import java.util.Set;

public class ValidateCollector extends AbstractDataCollectorByPeerType<String> {
    public final static String CALLNAME = CALLPREFIX + "Validate";
    private static final long serialVersionUID = 1L;

    @Override
    public String getCallName() {
        return CALLNAME;
    }

    @Override
    public Set<RmiPeerType> getDevTypesToCall() {
        return RmiPeerType.C;
    }

    @Override
    protected String runSingle(final RMIContext context) throws Exception {
        // The empty string is non-null, so this server still gets an entry under its own id before
        // the merge.
        return "";
    }

    @Override
    protected HashMap<String, String> doPostJob(final RMIContext context, final HashMap<String, String> remoteValidationResults) {
        return RmiSubstituteStub.getPhonebook().mergeValidateResult(remoteValidationResults);
    }
}
