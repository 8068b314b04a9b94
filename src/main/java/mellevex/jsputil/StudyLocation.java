package mellevex.jsputil;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;

/**
 * Where a study was found: its locations are LOCAL for the worklist, else the archive table's
 * RSRC ("@<device>", "<qrserver>@<device>"). It may carry the relevance filter and values of the
 * study's patient (prior info).
 */
public class StudyLocation {

    /** The location of a study in the worklist (a row without RSRC). */
    public static final String LOCAL = "LOCAL";

    final String m_studyUID;

    final String m_accessionNumber;

    final String m_patientName;

    /**
     * A LinkedHashSet keeps locations in the order they were first added and drops repeats, so
     * getLocations lists each location once.
     */
    final LinkedHashSet<String> m_locations = new LinkedHashSet<String>();

    Properties m_priorFilter;

    String[] m_priorValues;

    public StudyLocation(String studyUID, String accessionNumber, String rsrc, String patientName) {
        m_studyUID = studyUID;
        m_accessionNumber = accessionNumber;
        m_patientName = patientName;
        addLocation(rsrc);
    }

    /** Adds a location (RSRC; null for the worklist); one already listed is not added again. */
    public void addLocation(String rsrc) {
        // A null RSRC is stored as LOCAL, so two worklist rows count as one location.
        m_locations.add(rsrc == null ? LOCAL : rsrc);
    }

    /** Keeps the first prior info given: the relevance filter and values of the patient. */
    public void addPriorInfo(Properties filter, String[] values) {
        // Only the first call with a non-null filter sets the info. A call that passes a null
        // filter leaves the fields open for a later call.
        if (m_priorFilter == null) {
            m_priorFilter = filter;
            m_priorValues = values;
        }
    }

    public String getStudyUID() {
        return m_studyUID;
    }

    public String getAccessionNumber() {
        return m_accessionNumber;
    }

    public String getPatientName() {
        return m_patientName;
    }

    public List<String> getLocations() {
        // A copy, so callers cannot change the held set.
        return new ArrayList<String>(m_locations);
    }

    public Properties getPriorFilter() {
        return m_priorFilter;
    }

    public String[] getPriorValues() {
        return m_priorValues;
    }
}
