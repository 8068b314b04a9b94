package com.calretro.rmisubstitute.param;

import java.io.Serializable;

/**
 * The task context sent along with a call to another device: the id of the parent task, so the
 * tasks the call starts there are queued as children of the same task.
 */
public class RmiScriptContext implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Id of the parent task. */
    public final String m_parentTask;

    /**
     * Stores the parent task as given, without checking for null.
     */
    public RmiScriptContext(String parentTask) {
        m_parentTask = parentTask;
    }
}
