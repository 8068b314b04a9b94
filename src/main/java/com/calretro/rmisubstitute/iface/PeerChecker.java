package com.calretro.rmisubstitute.iface;

import com.calretro.rmisubstitute.RMIContext;

import java.util.Properties;

/**
 * A call that checks its caller before it runs: a null answer refuses the call.
 */
public interface PeerChecker {
    /**
     * Declared with Throwable, so a check may fail with any error, not only a refusal.
     */
    Properties checkPeer(RMIContext context) throws Throwable;
}
