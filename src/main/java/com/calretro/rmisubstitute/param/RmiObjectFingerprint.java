package com.calretro.rmisubstitute.param;

import java.io.Serializable;

/**
 * The fingerprint of one object of a study: its UID, its series UID, and its date and time.
 */
public class RmiObjectFingerprint implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Final but possibly null. Date and time are kept as strings and are not parsed.
     */
    public final String m_objectUid;
    public final String m_seriesUid;
    public final String m_date;
    public final String m_time;

    public RmiObjectFingerprint(String objectUid, String seriesUid, String date, String time) {
        m_objectUid = objectUid;
        m_seriesUid = seriesUid;
        m_date = date;
        m_time = time;
    }
}
