package com.calretro.rmisubstitute.param.dotcom;

import java.io.Serializable;

/**
 * One device's dotcom information (its place in the device network, from its configuration), or
 * the failure to get it.
 */
public class DotcomResult implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The device described. */
    public String m_deviceId;
    public String m_url;
    public String m_parent;
    public String[] m_children;
    public boolean m_dbOnly;
    public boolean m_noObjectTable;

    /** Set by fail(). */
    public boolean m_failed;
    /** The device that could not get the information. */
    public String m_reportedBy;
    public String m_message;

    /** Marks this as the failure of selfId to get the information of peer. */
    public void fail(String selfId, String peer, String message) {
        // m_deviceId is overwritten with the peer. The description fields keep whatever they
        // already held.
        m_failed = true;
        m_reportedBy = selfId;
        m_deviceId = peer;
        m_message = message;
    }
}
