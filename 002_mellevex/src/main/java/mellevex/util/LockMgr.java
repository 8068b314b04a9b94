package mellevex.util;

import java.util.HashSet;
import java.util.Set;

/**
 * Named locks within this JVM. A name is held by one holder at a time; lock() waits until it is
 * released. The locks are not reentrant.
 */
public class LockMgr {

    private final Set<String> m_held = new HashSet<String>();

    /** Waits until the name is free, then holds it. */
    public synchronized void lock(String name) throws InterruptedException {
        while (m_held.contains(name)) {
            wait();
        }
        m_held.add(name);
    }

    /** Frees the name. */
    public synchronized void release(String name) {
        m_held.remove(name);
        notifyAll();
    }
}
