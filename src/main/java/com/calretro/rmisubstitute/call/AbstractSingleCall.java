package com.calretro.rmisubstitute.call;

/**
 * A call that runs on the one device it is sent to.
 */
public abstract class AbstractSingleCall<T> extends AbstractSimpleCall<T> {
    /**
     * Adds no members. The type alone marks a call sent to a single device.
     */
    private static final long serialVersionUID = 1L;
}
