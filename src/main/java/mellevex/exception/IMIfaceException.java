package mellevex.exception;

import mellevex.imsession.IMSession;

/**
 * Error of an interface page (/iface/*): its message is the answer to the caller.
 */
public class IMIfaceException extends IMException {
    private static final long serialVersionUID = 1L;

    /**
     * The session is not kept; only the message is passed on.
     */
    public IMIfaceException(IMSession is, String message) {
        super(message);
    }
}
