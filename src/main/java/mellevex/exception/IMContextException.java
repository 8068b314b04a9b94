/*
 * Non-localized IMException, thrown by IMSession when cContext names no saved context.
 */
package mellevex.exception;

public class IMContextException extends IMException {
    private static final long serialVersionUID = 1L;

    public IMContextException(String message) {
        super(message);
    }
}
