package mellevex.actions;

/**
 * An action run on studies.
 */
public class DcAction {

    /** How a run ended: done, or to be run again later. */
    public enum RunResult {
        /**
         * Only these two outcomes exist. There is no failure value.
         */
        OK, RETRY
    }
}
