package mellevex.jsputil;

/**
 * Whether a study should start the retrieve of its priors (PriorToolbox.checkStudyStatus).
 */
public enum AutoRetrieveStatus {
    /**
     * Callers must handle NOT_IN_DB besides the two retrieve decisions.
     */
    DO_AUTORETRIEVE, NO_AUTORETRIEVE, NOT_IN_DB
}
