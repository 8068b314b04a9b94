package mellevex.util;

import mellevex.exception.IMException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

/**
 * The store state of a study: key=value attributes in <study folder>/.info/storestate.rec
 * (ProcessMode, StageState, OwnerDevice, StagedDevice, StudyOwner, Retrieved, ...). A missing
 * file means the study is not here and nobody asked for it. Writers hold the lock file
 * storestate.rec.lock.
 */
public class StoreState {
    /** Mode in which modify() takes the lock itself and re-reads the file before changing it. */
    public static final int EXCLUSIVE = 1;

    /** The attribute each modify() option sets to the value following it. */
    private static final Map<String, String> OPTIONS = new HashMap<String, String>();
    static {
        // Any option not listed here makes modify() throw.
        OPTIONS.put("--processmode", "ProcessMode");
        OPTIONS.put("--stagestate", "StageState");
        OPTIONS.put("--setstaged", "StagedDevice");
        OPTIONS.put("--setowner", "OwnerDevice");
        OPTIONS.put("--owner", "StudyOwner");
        OPTIONS.put("--retrieved", "Retrieved");
    }

    private final String m_study;
    private final File m_file;
    private final File m_lockFile;
    private Properties m_attributes = new Properties();
    /** The attributes when backup() was called; null when no backup was taken. */
    private Properties m_backup;
    /**
     * True only while this object holds a lock file that its own lock() created.
     */
    private boolean m_locked;
    private int m_mode;

    public StoreState(String study) {
        m_study = study;
        // Example: DATA_HOME /data and study 1.2.3 give /data/1.2.3/.info/storestate.rec.
        m_file = new File(RepositoryHandler.getLocation(RepositoryHandler.DATA, study) + "/.info/storestate.rec");
        m_lockFile = new File(m_file.getPath() + ".lock");
    }

    /** Reads the attributes; none when the file does not exist. */
    public void load() throws IMException {
        Properties attributes = new Properties();
        try (Reader in = new InputStreamReader(new FileInputStream(m_file), StandardCharsets.UTF_8)) {
            // Read as UTF-8, the same encoding save() writes.
            attributes.load(in);
        } catch (FileNotFoundException e) {
            // Not here: no attributes.
        } catch (IOException e) {
            throw new IMException("Cannot read " + m_file + ": " + e.getMessage());
        }
        // Replaced only after a full read, so a failed read keeps the earlier attributes.
        m_attributes = attributes;
    }

    /** @return true if the lock file was created by this call, false if another holds it. */
    public boolean lock() throws IOException {
        m_file.getParentFile().mkdirs();
        // createNewFile is atomic: of several callers only one creates the file and gets true. A
        // lock file left behind makes every later lock() return false until it is deleted.
        m_locked = m_lockFile.createNewFile();
        return m_locked;
    }

    public void unlock() {
        // Deletes the lock file whoever created it, so call this only after a lock() that returned
        // true.
        m_lockFile.delete();
        m_locked = false;
    }

    /** Keeps a copy of the attributes as loaded, for restore(). */
    public void backup() {
        // A copy, so later modify() calls do not change the backup.
        m_backup = (Properties) m_attributes.clone();
    }

    /** Writes back the attributes of the last backup(); without a backup nothing changes. */
    public void restore() {
        if (m_backup == null) {
            return;
        }
        // A copy again, so restore() can be repeated from the same backup.
        m_attributes = (Properties) m_backup.clone();
        try {
            // A failed write is only logged. The attributes in memory are still the backup's.
            save();
        } catch (IOException e) {
            Helper.defaultCatch(e);
        }
    }

    public String getAttribute(String name) {
        return m_attributes.getProperty(name);
    }

    public String getAttribute(String name, String def) {
        return m_attributes.getProperty(name, def);
    }

    /** @param mode EXCLUSIVE (1) to have modify() lock the file itself, 0 when the caller holds the lock. */
    public void setMode(int mode) {
        m_mode = mode;
    }

    /**
     * Applies option pairs ("--processmode", "Process", "--setowner", "B", ...) and writes the file.
     */
    public void modify(Vector<String> optionPairs) throws IMException {
        // Locks here only in EXCLUSIVE mode and when this object holds no lock yet. Otherwise the
        // caller's lock and the attributes as loaded are used.
        boolean lockHere = m_mode == EXCLUSIVE && !m_locked;
        try {
            if (lockHere) {
                if (!lock()) {
                    throw new IMException("EXCEPTION_COULD_NOT_GET_LOCK", new String[] {m_study});
                }
                // Re-read under the lock, so changes written by others since the last load are not
                // overwritten.
                load();
            }
            // optionPairs must alternate option and value and have an even size.
            for (int i = 0; i < optionPairs.size(); i += 2) {
                String attribute = OPTIONS.get(optionPairs.get(i));
                if (attribute == null) {
                    // Stops before save(), but attributes set by earlier pairs stay changed in
                    // memory.
                    throw new IMException("Bad store state option " + optionPairs.get(i) + " for study " + m_study);
                }
                // A later pair for the same option wins.
                m_attributes.setProperty(attribute, optionPairs.get(i + 1));
            }
            save();
        } catch (IOException e) {
            throw new IMException("Cannot write " + m_file + ": " + e.getMessage());
        } finally {
            // Releases only a lock taken in this call, also when the change failed. Checking
            // m_locked stops a failed lock() from deleting a lock file held by someone else.
            if (lockHere && m_locked) {
                unlock();
            }
        }
    }

    /**
     * The devices recorded for the study: its owner device and, if includeStaged, the device it
     * is staged for.
     */
    public String[] getDotcomDevices(boolean includeStaged) {
        Set<String> devices = new LinkedHashSet<String>();
        // The owner device comes first. The set drops the staged device when it equals the owner.
        devices.add(getAttribute("OwnerDevice"));
        if (includeStaged) {
            devices.add(getAttribute("StagedDevice"));
        }
        // A missing attribute adds null, so it is removed here and only recorded devices are
        // returned.
        devices.remove(null);
        return devices.toArray(new String[devices.size()]);
    }

    /** Writes the attributes as sorted key=value lines; no attributes, no file. */
    private void save() throws IOException {
        // No attributes means no file, which load() reads back as no attributes.
        if (m_attributes.isEmpty()) {
            Files.deleteIfExists(m_file.toPath());
            return;
        }
        m_file.getParentFile().mkdirs();
        // Written line by line rather than by Properties.store, so the file has no date comment
        // line.
        try (Writer out = new OutputStreamWriter(Files.newOutputStream(m_file.toPath()), StandardCharsets.UTF_8)) {
            // Sorted keys make the same attributes always give the same file.
            for (String key : new TreeSet<String>(m_attributes.stringPropertyNames())) {
                out.write(key + "=" + m_attributes.getProperty(key) + "\n");
            }
        }
    }
}
