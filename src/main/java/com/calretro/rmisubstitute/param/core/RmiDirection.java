package com.calretro.rmisubstitute.param.core;

/**
 * A direction in the device network (see RmiDotcomHelper.getNextToExtended). This server names
 * no direction.
 */
public enum RmiDirection {
}
