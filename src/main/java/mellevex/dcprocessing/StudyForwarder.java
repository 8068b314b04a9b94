package mellevex.dcprocessing;

import mellevex.taskd.IMScriptContext;

/**
 * Forwards studies to other devices: queues a forward task for the task daemon, which sends the
 * study's objects not yet sent to the device (those listed in .info/prp.<device> were sent).
 */
public class StudyForwarder {

    /**
     * Queues the forward of a study to a device.
     * @param context task context, null for a new one
     * @param reason why the study is forwarded (e.g. "retrieve/<user>"), null for none
     * @param isMove true if the study leaves this device once it is forwarded
     * @param objects the object UIDs to forward, null for the whole study
     */
    public static void forwardStudy(IMScriptContext context, String study, String device, String reason,
                                    boolean isMove, String[] objects) {
        // The task daemon runs this as a "class" task. Example: study 1.2 moved to device B gives
        // mellevex.dcprocessing.Forward -s "1.2" -d "B" -m.
        StringBuilder command = new StringBuilder("mellevex.dcprocessing.Forward");
        command.append(" -s \"").append(study).append("\" -d \"").append(device).append('"');
        if (reason != null) {
            command.append(" -r \"").append(reason).append('"');
        }
        if (isMove) {
            command.append(" -m");
        }
        // Each object adds one -o option; an empty array adds none.
        if (objects != null) {
            for (String object : objects) {
                command.append(" -o \"").append(object).append('"');
            }
        }
        (context == null ? new IMScriptContext() : context).createChildTask("FORWARD_STUDY", command.toString(), "class");
    }
}
