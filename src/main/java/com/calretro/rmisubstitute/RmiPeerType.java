package com.calretro.rmisubstitute;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * The relation of a peer device to this one. The sets are named by the letters of their members.
 */
public enum RmiPeerType {
    PARENT, CHILD, HUB, BACKUP_TARGET;

    /**
     * These sets cannot be modified, so every caller sees the same members. HUB is in none of
     * them.
     */
    public static final Set<RmiPeerType> PCB = Collections.unmodifiableSet(EnumSet.of(PARENT, CHILD, BACKUP_TARGET));
    public static final Set<RmiPeerType> PC = Collections.unmodifiableSet(EnumSet.of(PARENT, CHILD));
    public static final Set<RmiPeerType> C = Collections.unmodifiableSet(EnumSet.of(CHILD));
}
