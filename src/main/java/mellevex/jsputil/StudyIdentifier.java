package mellevex.jsputil;

/**
 * How StudyFinder keys the study locations it collects.
 */
public enum StudyIdentifier {
    /** By what the request asked for: "ACCN:<accession number>" or "SYUI:<study UID>". */
    REQUEST,
    /** By the study UID. */
    STUDYUID
}
