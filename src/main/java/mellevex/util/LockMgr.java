package mellevex.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Named locks within this JVM. A name is held by one thread at a time; lock() waits until it is
 * released. The holding thread may lock the name again, and holds it until it has released it
 * as often.
 */
public class LockMgr {

    private final Map<String, Thread> m_holders = new HashMap<String, Thread>();

    private final Map<String, Integer> m_counts = new HashMap<String, Integer>();

    /** Waits until the name is free or held by this thread, then holds it. */
    public synchronized void lock(String name) throws InterruptedException {
        // Loops because notifyAll wakes every waiter, and another waiter may take the name first.
        while (m_holders.containsKey(name) && m_holders.get(name) != Thread.currentThread()) {
            wait();
        }
        m_holders.put(name, Thread.currentThread());
        m_counts.merge(name, 1, Integer::sum);
    }

    /** Frees the name once. */
    public synchronized void release(String name) {
        // Each release lowers the count by one. The name is freed, and waiters woken, only when
        // the count reaches zero.
        if (m_counts.merge(name, -1, Integer::sum) <= 0) {
            m_counts.remove(name);
            m_holders.remove(name);
            notifyAll();
        }
    }
}
