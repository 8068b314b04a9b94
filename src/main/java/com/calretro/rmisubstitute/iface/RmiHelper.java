package com.calretro.rmisubstitute.iface;

/**
 * Logging of the host server, for the calls.
 */
public interface RmiHelper {
    void ERRORLOG(String message);

    /**
     * Takes any Throwable, so Errors can be passed as well as exceptions.
     */
    void defaultCatch(Throwable t);
}
