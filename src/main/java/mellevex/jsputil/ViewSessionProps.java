package mellevex.jsputil;

import mellevex.imsession.IMEnvBase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The properties of a view session: its reference study and the studies it opened with their
 * ETags. Stored beside the session's .vid file as "<LOGIN_TMP>/<vid>.vsp" (key=value lines:
 * "ReferenceStudy", and "Study.<uid>" = ETag per open study).
 */
public class ViewSessionProps {

    private static final String REFERENCE = "ReferenceStudy";
    /**
     * The uid "1.2.3" is stored under the key "Study.1.2.3".
     */
    private static final String STUDY = "Study.";

    private final String m_vid;
    private final String m_referenceStudy;

    /** Open study -> its ETag. */
    public Map<String, String> m_openStudies = new HashMap<String, String>();

    public ViewSessionProps(String vid, String referenceStudy) {
        m_vid = vid;
        m_referenceStudy = referenceStudy;
    }

    /** Reads a view session's saved properties; a session never saved throws IOException. */
    public static ViewSessionProps readVSP(String vid) throws IOException {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(file(vid))) {
            p.load(in);
        }
        // The reference study is null when none was saved.
        ViewSessionProps vsp = new ViewSessionProps(vid, p.getProperty(REFERENCE));
        for (String name : p.stringPropertyNames()) {
            if (name.startsWith(STUDY)) {
                // Only the prefix is stripped; the ETag is kept exactly as read.
                vsp.m_openStudies.put(name.substring(STUDY.length()), p.getProperty(name));
            }
        }
        return vsp;
    }

    public void saveVSP() throws IOException {
        Properties p = new Properties();
        // Properties cannot hold null, so a missing reference study is left out and reads back as
        // null.
        if (m_referenceStudy != null) {
            p.setProperty(REFERENCE, m_referenceStudy);
        }
        for (Map.Entry<String, String> e : m_openStudies.entrySet()) {
            // Every ETag must be non-null, or setProperty throws NullPointerException.
            p.setProperty(STUDY + e.getKey(), e.getValue());
        }
        // FileOutputStream truncates the file, so studies removed from the map also vanish from
        // the file.
        try (OutputStream out = new FileOutputStream(file(m_vid))) {
            p.store(out, "view session " + m_vid);
        }
    }

    public String getReferenceStudy() {
        return m_referenceStudy;
    }

    /**
     * The main study of a study whose source study (SRCSTUDY) is given: that source study, or the
     * session's reference study when it has none.
     */
    public String getMainStudy(String srcstudy) {
        return srcstudy != null ? srcstudy : m_referenceStudy;
    }

    private static File file(String vid) {
        // "abc" becomes "abc.vsp", beside "abc.vid".
        return new File(IMEnvBase.getEnv("LOGIN_TMP"), vid + ".vsp");
    }
}
