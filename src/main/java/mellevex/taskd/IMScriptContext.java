package mellevex.taskd;

import com.calretro.rmisubstitute.param.RmiScriptContext;

import mellevex.imsession.IMEnvBase;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.UUID;

/**
 * The task context of the running work: the parent task of the tasks it starts. Tasks are
 * handed to the task daemon by appending one line per task to the queue file named by setting
 * TASK_QUEUE: name, type, priority key, parent task id and command, separated by tabs.
 */
public class IMScriptContext implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Id of the parent task of the tasks started from this context. */
    private final String m_parentTask;

    /** A context of its own: a new parent task. */
    public IMScriptContext() {
        // A random UUID, so separate contexts do not share a parent task id.
        m_parentTask = UUID.randomUUID().toString();
    }

    /** The context sent by another device: its tasks share that parent task. */
    public IMScriptContext(RmiScriptContext rsc) {
        // Taking the sender's id groups the tasks started on both devices under one parent.
        m_parentTask = rsc.m_parentTask;
    }

    /** This context for sending along with a call to another device. */
    public RmiScriptContext toRmiSC() {
        return new RmiScriptContext(m_parentTask);
    }

    public void createChildTask(String name, String command, String type) {
        createChildTask(name, command, type, null);
    }

    /**
     * Queues a task for the task daemon.
     * @param type "class" (a Java task class and its options) or "sh" (a shell command)
     * @param priorKey priority key of the task, null for the default priority
     */
    public void createChildTask(String name, String command, String type, String priorKey) {
        // The five fields are tab-separated, one task per line, so no field may contain a tab or
        // line break. A null priority key is written as an empty field, which keeps the field
        // count.
        String line = name + "\t" + type + "\t" + (priorKey == null ? "" : priorKey) + "\t"
                + m_parentTask + "\t" + command + "\n";
        File queue = new File(IMEnvBase.getEnv("TASK_QUEUE"));
        // Locking on the class keeps appends from all contexts in this JVM from interleaving
        // within a line.
        synchronized (IMScriptContext.class) {
            // FileWriter in append mode creates the file but not its folder.
            queue.getParentFile().mkdirs();
            try (Writer out = new FileWriter(queue, true)) {
                out.write(line);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
