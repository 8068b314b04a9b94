/*
 * Passes the call library's error messages and caught throwables straight to the server's Helper,
 * adding nothing of its own.
 */
package mellevex.http.rmi;

import com.calretro.rmisubstitute.iface.RmiHelper;

import mellevex.util.Helper;

/**
 * The calls' logging, through the server's log.
 */
public class RmiHelperImpl implements RmiHelper {

    @Override
    public void ERRORLOG(String message) {
        Helper.ERRORLOG(message);
    }

    @Override
    public void defaultCatch(Throwable t) {
        Helper.defaultCatch(t);
    }
}
