package mellevex.dotcom;

import java.util.Vector;

/**
 * One device of the network (see DotcomConfig).
 */
public class DotcomDevice {
    /**
     * Needed because children are not stored: every call works them out from the whole network.
     */
    private final DotcomConfig m_config;
    private final String m_id;
    private final String m_url;
    private final String m_parent;
    private final boolean m_dbOnly;
    private final boolean m_noObjectTable;

    DotcomDevice(DotcomConfig config, String id, String url, String parent, boolean dbOnly, boolean noObjectTable) {
        m_config = config;
        m_id = id;
        m_url = url;
        m_parent = parent;
        m_dbOnly = dbOnly;
        m_noObjectTable = noObjectTable;
    }

    public String getId() {
        return m_id;
    }

    /** The URL of the device's server, e.g. http://127.0.0.1:8080; null when none is configured. */
    public String getUrl() {
        return m_url;
    }

    /** The parent's id; null when it has none. */
    public String getParent() {
        return m_parent;
    }

    /** Whether the device holds only the database of its studies, not their objects. */
    public boolean isDbOnly() {
        return m_dbOnly;
    }

    /** Whether the device has no object table. */
    public boolean isNoObjectTable() {
        return m_noObjectTable;
    }

    /** The devices whose parent this device is. */
    public String[] getChildren() {
        Vector<String> children = new Vector<String>();
        for (String id : m_config.getDeviceIds()) {
            // m_id comes first because another device's parent may be null.
            if (m_id.equals(m_config.getDevice(id).getParent())) {
                children.add(id);
            }
        }
        return children.toArray(new String[children.size()]);
    }

    /** The parent and the children. */
    public Vector<String> getNeighbors() {
        Vector<String> neighbors = new Vector<String>();
        // The parent comes first, then the children in configuration order. Each call builds a new
        // Vector.
        if (m_parent != null) {
            neighbors.add(m_parent);
        }
        for (String child : getChildren()) {
            neighbors.add(child);
        }
        return neighbors;
    }
}
