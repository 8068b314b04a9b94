package mellevex.util;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;

/**
 * References that hold a study's data (kind STUDYDIR, STUDYDB, ...) or one of its objects (kind
 * OBJECTFILE, id "<study>/<object>"). Each referrer is an empty file in the reference folder
 * <study folder>/.info/ref.<kind>[.<object>].
 */
public class ReferenceCounter {
    private final File m_folder;
    private Vector<String> m_referrers = new Vector<String>();

    public ReferenceCounter(String kind, String id) {
        m_folder = folder(kind, id);
    }

    private static File folder(String kind, String id) {
        // Only the first slash splits. With kind OBJECTFILE, id "1.2.3/4.5" gives
        // <DATA_HOME>/1.2.3/.info/ref.OBJECTFILE.4.5.
        int slash = id.indexOf('/');
        String study = slash == -1 ? id : id.substring(0, slash);
        String name = "ref." + kind + (slash == -1 ? "" : "." + id.substring(slash + 1));
        return new File(RepositoryHandler.getLocation(RepositoryHandler.DATA, study) + "/.info", name);
    }

    /** Reads the referrers; none when the reference folder does not exist. */
    public void load() {
        // list returns null when the folder is missing or cannot be read; both give no referrers.
        String[] names = m_folder.list();
        m_referrers = new Vector<String>(names == null ? Collections.<String>emptyList() : Arrays.asList(names));
        // Sorted, so referrers() enumerates by name.
        Collections.sort(m_referrers);
    }

    /**
     * containsReferrer and referrers show the files as of the last load(), not later changes.
     */
    public boolean containsReferrer(String referrer) {
        return m_referrers.contains(referrer);
    }

    public Enumeration<String> referrers() {
        return m_referrers.elements();
    }

    /**
     * Creates a reference of the referrer.
     * @return true if it was created, false if it already existed or could not be written.
     */
    public static boolean createReference(String kind, String id, String referrer) {
        File folder = folder(kind, id);
        // If the folder cannot be made, createNewFile throws and false is returned.
        folder.mkdirs();
        try {
            return new File(folder, referrer).createNewFile();
        } catch (IOException e) {
            Helper.defaultCatch(e);
            return false;
        }
    }

    /** Makes sure the referrer holds a reference, whether or not it held one before. */
    public static void addReference(String kind, String id, String referrer) {
        // The result is dropped, so a reference that already existed counts as added.
        createReference(kind, id, referrer);
    }

    public static void removeReference(String kind, String id, String referrer) {
        // A missing reference is ignored. The folder stays even when it becomes empty.
        new File(folder(kind, id), referrer).delete();
    }
}
