package com.calretro.rmisubstitute.param.multihub;

import java.io.Serializable;
import java.util.HashMap;

/**
 * One device's data of a study: the values of its row in the study table, by column.
 */
public class MHStudyData implements Serializable {
    private static final long serialVersionUID = 1L;

    public final String m_device;
    public final String m_study;
    public final HashMap<String, String> m_values;

    public MHStudyData(String device, String study, HashMap<String, String> values) {
        m_device = device;
        m_study = study;
        // The map is stored as given, not copied, so later changes by the caller show up here.
        m_values = values;
    }
}
