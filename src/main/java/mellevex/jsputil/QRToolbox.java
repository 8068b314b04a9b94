package mellevex.jsputil;

import mellevex.exception.IMGeneralException;
import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMScriptContext;
import mellevex.util.ReferenceCounter;

import java.io.UncheckedIOException;

/**
 * Retrieves studies from Quick Retrieve servers.
 */
public class QRToolbox {

    /**
     * Queues a QR_RETRIEVE task running $QR_HOME/retrieve.sh for the study, and holds the study
     * folder with the STUDYDIR reference qr_<server>_get for it (the task removes it when done).
     * @param destination the device to retrieve to ("SELF" for this one), used when target is null
     * @param qrServer the QR server, as "<server>" or "<server>@<device>"
     * @param target archive to retrieve to, null for the destination
     * @param user who asked for it, null for nobody; "autoretriever" gets the default priority
     */
    public static void retrieveStudy(IMScriptContext context, String study, String destination, String qrServer,
                                     String target, String user) throws IMGeneralException {
        // Only the part before '@' names the server: "qr1@dev2" gives "qr1". The device part never
        // reaches the script, and the reference name uses the bare server too.
        int at = qrServer.indexOf('@');
        String server = at == -1 ? qrServer : qrServer.substring(0, at);
        String command = IMEnvBase.getEnv("QR_HOME") + "/retrieve.sh -h " + shellQuote(server)
                + (target == null ? " -d " + shellQuote(destination) : " -a " + shellQuote(target))
                + " -s " + shellQuote(study);
        String priorKey = null;
        if (user != null) {
            // "autoretriever" still gets -u, but no priority key, so the task is queued with the
            // default priority.
            if (!"autoretriever".equals(user)) {
                priorKey = "DELTA_QR_RETRIEVE_PRIOR";
            }
            command += " -u " + shellQuote(user);
        }
        try {
            context.createChildTask("QR_RETRIEVE", command, "sh", priorKey);
        } catch (UncheckedIOException e) {
            throw new IMGeneralException("Cannot queue the retrieve of " + study + ": " + e.getMessage());
        }
        // Added only after the task was queued; if queuing throws, no reference is taken.
        ReferenceCounter.addReference("STUDYDIR", study, "qr_" + server + "_get");
    }

    /** Quotes a value as a single shell word. */
    private static String shellQuote(String value) {
        // Each embedded quote closes the quoted word, adds an escaped quote and reopens it: a'b
        // becomes 'a'\''b'.
        return "'" + value.replace("'", "'\\''") + "'";
    }
}
