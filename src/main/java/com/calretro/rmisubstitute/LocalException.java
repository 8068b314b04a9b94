package com.calretro.rmisubstitute;

/**
 * A call could not be made because of this device's own state or configuration.
 */
public class LocalException extends RMIException {
    private static final long serialVersionUID = 1L;

    /**
     * Takes only a message, with no cause.
     */
    public LocalException(String message) {
        super(message);
    }
}
