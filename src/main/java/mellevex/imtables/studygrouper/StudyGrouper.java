package mellevex.imtables.studygrouper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.TreeMap;

/**
 * Groups the studies of a patient: the studies of one date form one group. The groups are
 * ordered newest date first (a group of studies without date last); a group keeps the order in
 * which its studies were added.
 */
public class StudyGrouper {

    /** A group of studies (study UIDs), in the order they were added. */
    public static class IMLinkedHashSet<E> extends LinkedHashSet<E> {
        private static final long serialVersionUID = 1L;
    }

    /**
     * Keys are in reverse text order, so fixed-width dates sort newest first. nullsLast lets the
     * TreeMap hold the null-date key and puts that group last.
     */
    final TreeMap<String, IMLinkedHashSet<String>> m_groups = new TreeMap<String, IMLinkedHashSet<String>>(
        Comparator.nullsLast(Comparator.<String>reverseOrder()));

    public void add(String study, String date) {
        IMLinkedHashSet<String> group = m_groups.get(date);
        if (group == null) {
            group = new IMLinkedHashSet<String>();
            m_groups.put(date, group);
        }
        // A study added twice is kept once, at its first position.
        group.add(study);
    }

    public List<IMLinkedHashSet<String>> getGroups() {
        // A new list on each call, but it holds the live group sets.
        return new ArrayList<IMLinkedHashSet<String>>(m_groups.values());
    }
}
