package mellevex.util;

import mellevex.imsession.IMEnvBase;

/**
 * Locations of the repositories that hold study data on this device.
 */
public class RepositoryHandler {
    /** The study data repository, under setting DATA_HOME. */
    public static final int DATA = 0;

    /**
     * The folder of a study in a repository. DATA is the only repository, so the study folder is
     * always <DATA_HOME>/<study>.
     */
    public static String getLocation(int repository, String study) {
        // Example: DATA_HOME /data and study 1.2.3 give /data/1.2.3.
        return IMEnvBase.getEnv("DATA_HOME") + "/" + study;
    }
}
