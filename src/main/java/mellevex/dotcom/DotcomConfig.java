package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * The device network as $CONF/dotcom.cfg describes it. The file holds properties: "self" (this
 * device's id) and per device "&lt;id&gt;.url", "&lt;id&gt;.parent", "&lt;id&gt;.dbonly" and
 * "&lt;id&gt;.noobjecttable" (true/false). Every id named in a key is a device.
 * <p>
 * The children of a device are the devices whose parent it is. The route towards a device is the
 * child of this device on the way down to it, else the parent of this device.
 */
public class DotcomConfig {
    /**
     * The cached configuration, with the file and modification time it was read from. The class
     * lock in getConfig guards them.
     */
    private static DotcomConfig s_config;
    private static File s_file;
    private static long s_modified;

    private final String m_selfId;
    /**
     * Insertion order, so getDeviceIds and getChildren list devices in the order their keys were
     * met.
     */
    private final Map<String, DotcomDevice> m_devices = new LinkedHashMap<String, DotcomDevice>();

    DotcomConfig(Properties props) {
        m_selfId = props.getProperty("self");
        for (String key : props.stringPropertyNames()) {
            // The id is everything before the last dot, so ids may hold dots: "a.b.url" names
            // device "a.b". A key without a dot (like "self") or with a leading dot names no
            // device. Any suffix, known or not, makes a device.
            int dot = key.lastIndexOf('.');
            if (dot > 0 && !m_devices.containsKey(key.substring(0, dot))) {
                String id = key.substring(0, dot);
                // A missing url or parent stays null. A flag that is missing or not "true" is
                // false.
                m_devices.put(id, new DotcomDevice(this, id, props.getProperty(id + ".url"), props.getProperty(id + ".parent"),
                                                   Boolean.parseBoolean(props.getProperty(id + ".dbonly")),
                                                   Boolean.parseBoolean(props.getProperty(id + ".noobjecttable"))));
            }
        }
    }

    private static File configFile() {
        return new File(IMEnvBase.getEnv("CONF"), "dotcom.cfg");
    }

    /** The properties of the file; none when it cannot be read (logged). */
    private static Properties read(File file) {
        Properties props = IMProperties.readFile(file.getPath());
        if (props == null) {
            Helper.ERRORLOG("DotcomConfig: cannot read " + file);
            return new Properties();
        }
        return props;
    }

    /** The configuration; read again when the file (or the CONF setting) has changed. */
    public static synchronized DotcomConfig getConfig() {
        File file = configFile();
        // A changed CONF setting gives a different file, which forces a reload even at the same
        // modification time.
        if (s_config == null || !file.equals(s_file) || file.lastModified() != s_modified) {
            s_config = new DotcomConfig(read(file));
            s_file = file;
            // For a missing file this is 0, so the empty configuration is kept until the file
            // appears.
            s_modified = file.lastModified();
        }
        return s_config;
    }

    /** This device's id, as the file says now. */
    public static String staticReadSelfID() {
        // Reads the file on every call and skips the cache, so the answer can differ from
        // selfId().
        return read(configFile()).getProperty("self");
    }

    public static String selfId() {
        return getConfig().m_selfId;
    }

    public static DotcomDevice selfDevice() throws IMException {
        // A missing "self" leads to getDevice(null), which answers null, so this throws.
        DotcomDevice self = getConfig().getDevice(selfId());
        if (self == null) {
            throw new IMException("This device (" + selfId() + ") is not described in " + configFile());
        }
        return self;
    }

    /** The id of this device's parent; null when it has none. */
    public static String selfParent() throws IMException {
        return selfDevice().getParent();
    }

    public static String[] selfChildren() throws IMException {
        return selfDevice().getChildren();
    }

    /** Whether this device has a parent and it is DB-only. */
    public static boolean isParentDbOnly() throws IMException {
        // With no parent, getDevice(null) answers null, so the result is false.
        DotcomDevice parent = getConfig().getDevice(selfParent());
        return parent != null && parent.isDbOnly();
    }

    /** The device of the id; null when it is unknown. */
    public DotcomDevice getDevice(String deviceId) {
        return m_devices.get(deviceId);
    }

    public Set<String> getDeviceIds() {
        // The map's own key set; the map changes only in the constructor.
        return m_devices.keySet();
    }

    /**
     * The neighbour a call towards the device goes to: the child of this device on the way down
     * to it, else the parent of this device (null when there is none).
     */
    public String getServerNameTowards(String deviceId) {
        // This device routes to itself.
        if (deviceId != null && deviceId.equals(m_selfId)) {
            return m_selfId;
        }
        DotcomDevice device = getDevice(deviceId);
        // Up from the device, at most once per device of the network.
        for (int i = 0; device != null && i < m_devices.size(); i++) {
            // The first device on the way up whose parent is this device is the one to go through.
            // Example: self A, B's parent A, C's parent B; towards C the walk answers B.
            if (device.getParent() != null && device.getParent().equals(m_selfId)) {
                return device.getId();
            }
            // A parent not described in the file gives null, which ends the walk.
            device = getDevice(device.getParent());
        }
        // The device is not below this one or is unknown, so the route goes up. Null when self is
        // undescribed or has no parent.
        DotcomDevice self = getDevice(m_selfId);
        return self == null ? null : self.getParent();
    }
}
