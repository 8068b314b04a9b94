package com.calretro.rmisubstitute;

/**
 * A device was reached twice by one call, through two routes.
 */
public class RMILoopException extends RMIException {
    private static final long serialVersionUID = 1L;

    public RMILoopException(RMIContext context, String deviceId, String message) {
        // The context and device id are not kept. Only the message is.
        super(message);
    }
}
