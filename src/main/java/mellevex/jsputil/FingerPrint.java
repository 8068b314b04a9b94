package mellevex.jsputil;

import com.calretro.rmisubstitute.RmiSubstituteStub;
import com.calretro.rmisubstitute.param.RmiObjectFingerprint;

import mellevex.exception.IMException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
 * The fingerprint of a study: per object its UID, series UID, date and time. Entries are kept in
 * the order of their object UIDs, so the same objects always give the same text and ETag.
 *
 * Text form: one entry a line, "objectUid,seriesUid,date,time;". Each entry ends with ';', so the
 * text reads back the same when its lines are joined without newlines (as VIDManager does).
 */
public class FingerPrint {

    /** Object UID -> {series UID, date, time}. */
    private final Map<String, String[]> m_entries = new TreeMap<String, String[]>();

    /** The fingerprint of the objects of a call's answer; null (no objects) gives an empty one. */
    public static FingerPrint fromRmi(Vector<RmiObjectFingerprint> objects) {
        FingerPrint fp = new FingerPrint();
        if (objects != null) {
            for (RmiObjectFingerprint o : objects) {
                // replace is false, so when the answer holds an object UID twice, the first entry
                // is kept.
                fp.add(o.m_objectUid, o.m_seriesUid, false, o.m_date, o.m_time);
            }
        }
        return fp;
    }

    /** The fingerprint of this device's objects of the study (its Dcobject rows). */
    public static FingerPrint getCurrentFingerprint(String study) throws SQLException, IMException {
        try {
            return fromRmi(RmiSubstituteStub.getPhonebook().getStudyFingerprint(null, study));
        } catch (SQLException | IMException e) {
            // These are rethrown unchanged; only other failures are wrapped in an IMException that
            // names the study.
            throw e;
        } catch (Exception e) {
            throw new IMException("Getting the fingerprint of study " + study + " failed: " + e);
        }
    }

    /** Reads the text form; a malformed entry throws IOException. */
    public static FingerPrint readFrom(Reader in) throws IOException {
        StringBuilder text = new StringBuilder();
        char[] buf = new char[4096];
        // Reads to the end of the stream, where read returns -1.
        for (int n; (n = in.read(buf)) > 0;) {
            text.append(buf, 0, n);
        }
        FingerPrint fp = new FingerPrint();
        // Splitting on ';' works whether or not the lines were joined; trim drops the newlines,
        // and blank pieces, such as the one after the last ';', are skipped.
        for (String entry : text.toString().split(";")) {
            entry = entry.trim();
            if (entry.isEmpty()) {
                continue;
            }
            // Limit -1 keeps empty trailing fields, so "o,s,," still gives four fields.
            String[] f = entry.split(",", -1);
            if (f.length != 4) {
                throw new IOException("Bad fingerprint entry: " + entry);
            }
            // A repeated object UID keeps its first entry.
            fp.add(f[0], f[1], false, f[2], f[3]);
        }
        return fp;
    }

    /** Writes the text form. */
    public void writeTo(Writer out) throws IOException {
        out.write(toString());
    }

    /** The text form; every entry ends with ";" and a newline. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String[]> e : m_entries.entrySet()) {
            String[] v = e.getValue();
            // The TreeMap gives entries in object UID order, so equal contents give equal text.
            // Example: "o1,s1,d,t;\n".
            sb.append(e.getKey()).append(',').append(v[0]).append(',').append(v[1]).append(',').append(v[2]).append(";\n");
        }
        return sb.toString();
    }

    /** The MD5 of the text form, in hex. */
    public String toETag() throws NoSuchAlgorithmException {
        StringBuilder hex = new StringBuilder();
        // The hash covers the UTF-8 text including the newlines, so any change to the line format
        // changes every ETag.
        for (byte b : MessageDigest.getInstance("MD5").digest(toString().getBytes(StandardCharsets.UTF_8))) {
            // Two hex digits per byte, which gives 32 characters for the 16 bytes of MD5.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /**
     * Adds an object's entry (null values are kept as ""). An entry already there for the object
     * is replaced only when replace is set. Returns whether the fingerprint changed.
     */
    public boolean add(String objectUid, String seriesUid, boolean replace, String date, String time) {
        // Nulls become "" so that toString never writes "null" and equal entries compare equal.
        String[] value = {nn(seriesUid), nn(date), nn(time)};
        String[] old = m_entries.get(objectUid);
        // An existing entry is kept when replace is off or its values are equal, so true means a
        // real change.
        if (old != null && (!replace || Arrays.equals(old, value))) {
            return false;
        }
        m_entries.put(objectUid, value);
        return true;
    }

    /** Adds or updates a (changed) object; returns whether the fingerprint changed. */
    public boolean addObject(RmiObjectFingerprint o) {
        return add(o.m_objectUid, o.m_seriesUid, true, o.m_date, o.m_time);
    }

    private static String nn(String s) {
        return s == null ? "" : s;
    }
}
