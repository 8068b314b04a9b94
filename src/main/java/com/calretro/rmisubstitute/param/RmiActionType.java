package com.calretro.rmisubstitute.param;

/**
 * An action a device allows on a list (see RmiDotcomHelper.getListActions). This server holds no
 * list actions, so no action is named.
 */
public enum RmiActionType {
}
