/*
 * Keeps per-login fingerprint files named <name>.vid under LOGIN_TMP. Each study has a section
 * made of a "[uid]" header line followed by its serialized FingerPrint text. createVIDFile fetches
 * fingerprints through one batched remote call and writes them. addToVidFile rereads the file,
 * changes one study and rewrites the file. The read methods parse sections back, skipping "NA-"
 * lines and turning an UNKNOWN CHANGE line into an extra fingerprint entry. Writers serialize on
 * the shared static LOCK_MGR with the key "vidfile_<name>"; the read methods take no lock
 * themselves.
 */
package mellevex.jsputil;

import com.calretro.rmisubstitute.call.studybatch.BatchStudyCaller;
import com.calretro.rmisubstitute.call.studybatch.StudyGetFingerprintExecutable;
import com.calretro.rmisubstitute.param.RmiObjectFingerprint;

import mellevex.exception.IMException;
import mellevex.http.RMISubstitute;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;
import mellevex.util.LockMgr;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class VIDManager implements Serializable
{
    private static final long serialVersionUID = 1L;
    public enum OpenMode
    {
        APPEND, INITIAL, UPDATE
    };

    /**
     * Marker line in a section. Readers turn it into an extra entry with this text as both values,
     * the flag true, and the fixed date and time literals passed to add.
     */
    static final String UNKNOWN_CHANGE_LINE = "UNKNOWN CHANGE";

    /**
     * Static, so it is shared by every caller in the JVM; lock keys are per file name, so
     * different files do not block each other.
     */
    static LockMgr LOCK_MGR = new LockMgr();

    /**
     * Returns properties that map each study UID to "ETag|fingerprint text".
     */
    static Properties createVIDFile(String vidfile, String[] study_uids, OpenMode mode) throws Exception
    {
        return createVIDFile(vidfile, study_uids, mode, null);
    }
    /**
     * APPEND and INITIAL fetch every given UID. UPDATE reads the existing file and fetches only
     * the UIDs missing from it. Example: UPDATE with file {A} and studyUids [A, B] fetches only B
     * and rewrites the file with A taken from the file, then B. Sections are written in studyUids
     * order.
     */
    private static Properties createVIDFile(String vidfile, String[] studyUids, OpenMode mode,Map<String,FingerPrint> elideFetch) throws Exception
    {
        // auxiliary structures
        String[] remaining_ids = null;
        Map<String, FingerPrint> studyUid2FingerPrint = null;

        FingerPrint current_fp = null;
        String fp_string = null;
        String fp_etag;

        // Creates the directory so that writing to a fresh temp directory does not fail.
        File temp_dir = new File(IMEnvBase.getEnv("LOGIN_TMP"));
        temp_dir.mkdirs();
        File vid_file = new File(temp_dir, vidfile + ".vid");

        Properties props = new Properties();

        BufferedWriter bw = null;
        // LOCK SINGLE FILE
        String lock = "vidfile_"+vidfile;
        LOCK_MGR.lock(lock);
        try
        {
            // no update - use all ids to retrieve
            if (mode != OpenMode.UPDATE)
            {
                studyUid2FingerPrint = new HashMap<String, FingerPrint>();
                remaining_ids = studyUids;
                // update - compute missing ids
            } else
            {
                // read in current vid

                studyUid2FingerPrint = readStudyFingerprintsFromVID(vidfile);

                // compute missing ids
                HashSet<String> missing_ids = new HashSet<String>();

                // Set difference: the requested UIDs minus those already in the file.
                missing_ids.addAll(Arrays.asList(studyUids));
                missing_ids.removeAll(studyUid2FingerPrint.keySet());

                // convert to string[]
                remaining_ids = missing_ids.toArray(new String[missing_ids.size()]);
            }

            // retrieve fingerprints for each missing study
            Helper.DEBUG("getting fresh fingerprints for studies " + Helper.toString(remaining_ids));
            // A supplied map replaces the collected one entirely, so in UPDATE mode the map read
            // from the file is discarded. Every UID in studyUids is expected to have an entry in
            // it.
            if (elideFetch != null)
                studyUid2FingerPrint = elideFetch;
            else
            {
                StudyGetFingerprintExecutable fingerprintExecutable = new StudyGetFingerprintExecutable();
                // One batched remote call covers all remaining UIDs; each reply vector is
                // converted with FingerPrint.fromRmi.
                HashMap<String, Vector<RmiObjectFingerprint>> newstudyFingerprints = BatchStudyCaller.makeCallCombined(RMISubstitute.getContext(), remaining_ids, fingerprintExecutable);
                for (String sUid : remaining_ids)
                {
                    Vector<RmiObjectFingerprint> newFp = newstudyFingerprints.get(sUid);
                    current_fp = FingerPrint.fromRmi(newFp);
                    studyUid2FingerPrint.put(sUid, current_fp);
                }
            }

            // APPEND keeps the existing content. INITIAL and UPDATE truncate the file, which is
            // why it is opened only once the fingerprints are fetched.
            bw = new BufferedWriter(new FileWriter(vid_file, mode==OpenMode.APPEND));

            // write each fingerprint
            for (String sUid : studyUids)
            {
                // The header format matches the readers, which strip every '[' and ']' from a
                // header line to get the UID.
                bw.write("["+sUid+"]\n");

                StringWriter sw = new StringWriter(8192);
                current_fp = studyUid2FingerPrint.get(sUid);

                // save ETag
                fp_etag = null;
                // If the digest algorithm is unavailable, the ETag stays null and the property
                // value starts with "null|".
                try
                {
                    fp_etag = current_fp.toETag();
                } catch (NoSuchAlgorithmException e)
                {
                }

                current_fp.writeTo(sw);

                fp_string = sw.toString();

                if (props != null)
                    // value is ETag | FingerPrint
                    props.setProperty(sUid, fp_etag + "|" + fp_string);

                bw.write(fp_string);
            }

            // Closing here surfaces write errors inside the try; a second close on a closed
            // BufferedWriter has no effect.
            bw.close();
        } finally
        {
            // The nested finally releases the lock even if close throws.
            try
            {
                if (bw != null)
                    bw.close();
            } finally
            {
                LOCK_MGR.release(lock);
            }
        }
        return props;
    }
    /**
     * Adds one object to a study's fingerprint and rewrites the whole file, holding the file's
     * lock from the read on. Nothing happens if the file is absent, the study is not listed, or
     * addObject reports no change.
     */
    public static void addToVidFile(String vidfile, String studyUid, RmiObjectFingerprint fp) throws Exception
    {
        // Add single changed object to VID
        String vidPath = IMEnvBase.getEnv("LOGIN_TMP") + "/" + vidfile + ".vid";
        // Same path as createVIDFile builds: LOGIN_TMP, then name plus ".vid".
        File vid_file = new File(vidPath);
        if (vid_file.exists())
        {
            String lock = "vidfile_"+vidfile;
            LOCK_MGR.lock(lock);
            try
            {
                // read in current vid
                Map<String, FingerPrint> studyUid2FingerPrint = readStudyFingerprintsFromVID(vidfile);
                if (!studyUid2FingerPrint.containsKey(studyUid))
                    return;
                FingerPrint current_fp = studyUid2FingerPrint.get(studyUid);
                if (!current_fp.addObject(fp))
                    return;

                // INITIAL with the changed map as elideFetch rewrites the file without a remote
                // fetch. Sections are written in the map's keySet order, not their earlier order
                // in the file.
                createVIDFile(vidfile, studyUid2FingerPrint.keySet().toArray(new String[0]), OpenMode.INITIAL,studyUid2FingerPrint);
            } finally
            {
                LOCK_MGR.release(lock);
            }
        }
    }

    /**
     * A line starting with '[' ends the previous section and starts a new UID. Content lines are
     * joined without newlines before being parsed. A section with no content lines is left out of
     * the map. Example: "[1.2]", "abc", "UNKNOWN CHANGE", "def" maps 1.2 to readFrom("abcdef")
     * plus the marker entry.
     */
    public static HashMap<String, FingerPrint> readStudyFingerprintsFromVID(String vidFile) throws IOException
    {
        String vidPath = IMEnvBase.getEnv("LOGIN_TMP") + "/" + vidFile + ".vid";
        File vid_file = new File(vidPath);
        BufferedReader br = new BufferedReader(new FileReader(vid_file));
        try
        {
            HashMap<String, FingerPrint> studyUid2FingerPrint = new HashMap<String, FingerPrint>();
            String currentStudyUid = null;
            String line = null;


            StringBuilder fp_sb = new StringBuilder(1024);

            FingerPrint current_fp;
            boolean unknownChange = false;

            while (null != (line = br.readLine()))
            {
                // begin new fingerprint
                if (line.startsWith("["))
                {
                    if (currentStudyUid!=null && fp_sb.length()>0)
                    {
                        current_fp = FingerPrint.readFrom(new StringReader(fp_sb.toString()));
                        if (unknownChange){
                            current_fp.add(UNKNOWN_CHANGE_LINE, UNKNOWN_CHANGE_LINE, true, "19700101", "000000");
                        }
                        studyUid2FingerPrint.put(currentStudyUid, current_fp);
                    }
                    // Removes every bracket in the line, not only the outer ones.
                    currentStudyUid = line.replaceAll("[\\]\\[]", "");
                    fp_sb.setLength(0);
                    unknownChange = false;
                    continue;
                } else if (line.startsWith("NA-")){
                    //do nothing
                } else if (UNKNOWN_CHANGE_LINE.equals(line)) {
                    unknownChange = true;
                } else {
                    fp_sb.append(line);
                }
            }
            // also grab last record
            if (currentStudyUid!=null && fp_sb.length()>0)
            {
                current_fp = FingerPrint.readFrom(new StringReader(fp_sb.toString()));
                if (unknownChange){
                    current_fp.add(UNKNOWN_CHANGE_LINE, UNKNOWN_CHANGE_LINE, true, "19700101", "000000");
                }
                studyUid2FingerPrint.put(currentStudyUid, current_fp);
            }
            return studyUid2FingerPrint;
        }
        finally
        {
            br.close();
        }
    }

    /**
     * Copies the content lines of one study's section into returnData, stopping at the next
     * header. It returns whether the section contained the marker line. An "NA-" line in the
     * section returns false at once, keeping whatever was appended before it. If no header
     * matches, returnData is cleared, including any content the caller had put in it.
     */
    static boolean readStudyFingerPrintFromVID(String vidFile, String studyUid, StringBuilder returnData, boolean appendNL) throws IOException
    {
        String vidPath = IMEnvBase.getEnv("LOGIN_TMP") + "/" + vidFile + ".vid";
        File vid_file = new File(vidPath);
        BufferedReader br = new BufferedReader(new FileReader(vid_file));

        try
        {
            String line = null;
            boolean match = false;
            boolean unknownChange = false;

            while (null != (line = br.readLine()))
            {
                if (!line.startsWith("["))
                    if (match)
                    {
                        if (line.startsWith("NA-"))
                        {
                            return false;
                        }
                        else if (UNKNOWN_CHANGE_LINE.equals(line)){
                            unknownChange = true;
                        } else {
                            returnData.append(line);
                            if (appendNL)
                                returnData.append("\n");
                        }
                        continue;
                    }
                    else
                        continue;
                // A header seen after the matching section ends the search.
                if (match) // beginning of next record
                    break;
                match = studyUid.equals(line.replaceAll("[\\]\\[]", ""));
            }

            if (!match)
            {
                returnData.setLength(0);
            }

            return unknownChange;

        }
        finally
        {
            br.close();
        }
    }

    /**
     * Returns null when the section is missing or has no content lines; marker and "NA-" lines are
     * never included.
     */
    public static String getStudyFingerPrintStringFromVID(String vidFile, String studyUid, boolean appendNL) throws IOException
    {
        StringBuilder sb = new StringBuilder();
        readStudyFingerPrintFromVID(vidFile, studyUid, sb, appendNL);
        if (sb.length() == 0)
            return null;
        return sb.toString();
    }
    /**
     * When updateUnknown is true, the marker entry is added back, as readStudyFingerprintsFromVID
     * does.
     */
    public static FingerPrint getStudyFingerPrintFromVID(String vidFile, String studyUid, boolean updateUnknown) throws IOException
    {
        StringBuilder sb = new StringBuilder();
        FingerPrint fp;
        boolean unknownChange = readStudyFingerPrintFromVID(vidFile, studyUid, sb, false);
        if (sb.length() == 0)
            return null;
        fp = FingerPrint.readFrom(new StringReader(sb.toString()));
        if (unknownChange && updateUnknown){
            fp.add(UNKNOWN_CHANGE_LINE, UNKNOWN_CHANGE_LINE, true, "19700101", "000000");
        }
        return fp;
    }
    /**
     * Builds each study's fingerprint from FingerPrint.getCurrentFingerprint rather than from a
     * file; duplicate ids collapse to one key.
     */
    static HashMap<String, FingerPrint> getLocalFingerPrints(Collection<String> ids) throws SQLException, IMException
    {
        HashMap<String, FingerPrint> studyUid2FingerPrint = new HashMap<String, FingerPrint>();
        for (String sUid : ids)
        {
            studyUid2FingerPrint.put(sUid, FingerPrint.getCurrentFingerprint(sUid));
        }
        return studyUid2FingerPrint;
    }
}
