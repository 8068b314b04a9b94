/*
 * Base of the calls: an instance is serialized, sent and run on the receiving device. Static
 * fields are not serialized, so HELPER and DOTCOMHELPER there are that device's own instances.
 */
package com.calretro.rmisubstitute.call;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RmiSubstituteStub;
import com.calretro.rmisubstitute.iface.RmiDotcomHelper;
import com.calretro.rmisubstitute.iface.RmiHelper;

import java.io.Serializable;

/**
 * A call: it is serialized, sent to a device and run there.
 */
public abstract class AbstractSimpleCall<T> implements Serializable {
    private static final long serialVersionUID = 1L;

    protected static final RmiHelper HELPER = RmiSubstituteStub.getHelper();
    protected static final RmiDotcomHelper DOTCOMHELPER = RmiSubstituteStub.getDotcomHelper();

    /**
     * invokeThere puts this name in its message when the remote side answers with an Error.
     */
    public abstract String getCallName();

    public abstract T run(RMIContext context) throws Exception;
}
