/*
 * Base exception of failed device calls; invokeThere wraps an Error thrown on the remote device in
 * it, keeping that Error as the cause.
 */
package com.calretro.rmisubstitute;

/**
 * A call between devices failed.
 */
public class RMIException extends Exception {
    private static final long serialVersionUID = 1L;

    public RMIException(String message) {
        super(message);
    }

    public RMIException(String message, Throwable cause) {
        super(message, cause);
    }
}
