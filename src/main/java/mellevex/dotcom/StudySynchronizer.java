package mellevex.dotcom;

import mellevex.taskd.IMScriptContext;

/**
 * Synchronizes a study's database data with the parent device: queues a synchronize task for the
 * task daemon.
 */
public class StudySynchronizer {

    /**
     * Queues the synchronization of a study.
     * @param context task context, null for a new one
     * @param isFull true to send all of the study's data again, not only what changed
     */
    public static void startTask(IMScriptContext context, String study, boolean isFull) {
        // Example: study 1.2 with isFull gives mellevex.dotcom.Synchronize -s "1.2" -f.
        String command = "mellevex.dotcom.Synchronize -s \"" + study + "\"" + (isFull ? " -f" : "");
        (context == null ? new IMScriptContext() : context).createChildTask("SYNCHRONIZE_STUDY", command, "class");
    }
}
