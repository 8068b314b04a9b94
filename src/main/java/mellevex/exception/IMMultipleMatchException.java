package mellevex.exception;

import mellevex.imsession.IMSession;

/**
 * An identifier that should name one study matches several.
 */
public class IMMultipleMatchException extends IMIfaceException {
    private static final long serialVersionUID = 1L;

    /**
     * The session goes to IMIfaceException; the message is the caller's answer.
     */
    public IMMultipleMatchException(IMSession is, String message) {
        super(is, message);
    }
}
