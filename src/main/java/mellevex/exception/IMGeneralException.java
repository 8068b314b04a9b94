/*
 * Checked IMException with a plain message: neither localized nor compound.
 */
package mellevex.exception;

public class IMGeneralException extends IMException {
    private static final long serialVersionUID = 1L;

    public IMGeneralException(String message) {
        super(message);
    }
}
