package mellevex.dcprocessing;

import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.io.File;
import java.util.Properties;

/**
 * Reads priorretrieve.cfg and reads it again when the file has changed.
 */
public class PriorRetrieveConfigReader {

    final File m_file;

    long m_lastModified = -1;

    PriorRetrieveConfig m_config;

    public PriorRetrieveConfigReader(String file) {
        m_file = new File(file);
    }

    /**
     * Loads the file when it was not loaded yet or its modification time changed. A missing or
     * unreadable file gives the configuration of no keys.
     */
    public synchronized void checkAndLoad() {
        // lastModified is 0 for a missing file. A missing file is therefore read once and read
        // again only after it appears.
        long modified = m_file.lastModified();
        if (m_config != null && modified == m_lastModified) {
            return;
        }
        Properties props = IMProperties.readFile(m_file.getPath());
        if (props == null) {
            Helper.ERRORLOG("Cannot read " + m_file);
            props = new Properties();
        }
        // If the constructor throws, m_config and m_lastModified keep their old values, so the
        // next call tries again.
        m_config = new PriorRetrieveConfig(props);
        // The time taken before the read is stored only once the configuration is built.
        m_lastModified = modified;
    }

    /** The configuration last loaded (null before checkAndLoad). */
    public synchronized PriorRetrieveConfig getConfiguration() {
        return m_config;
    }
}
