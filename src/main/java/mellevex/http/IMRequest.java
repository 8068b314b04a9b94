package mellevex.http;

import mellevex.imsession.IMSession;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The parameters of a request, joined with a saved request context. A context is saved by
 * backupContext() under an identifier, which later requests name in their cContext parameter.
 */
public class IMRequest {
    /**
     * Saved contexts by identifier, shared by all requests. It is concurrent because requests run
     * on parallel threads.
     */
    private static final Map<String, Map<String, String[]>> CONTEXTS = new ConcurrentHashMap<String, Map<String, String[]>>();
    /**
     * Seeded with the current time in milliseconds. Identifiers are the following numbers in base
     * 36; e.g. 1000 gives "rs".
     */
    private static final AtomicLong NEXT_CONTEXT = new AtomicLong(System.currentTimeMillis());

    /** Identifier of the context of this request. */
    public String m_context;

    private final Map<String, String[]> m_values = new HashMap<String, String[]>();

    public IMRequest(IMSession is) {
        this(is, true);
    }

    /**
     * With readRequest the values are those of the context named by cContext, overridden by the
     * request's own parameters, and m_context names that context, or (when there is none by that
     * name) a new one saved from them.
     * Without it the request starts empty.
     */
    public IMRequest(IMSession is, boolean readRequest) {
        if (readRequest && is.request != null) {
            // cContext may be missing; loadContext then answers false.
            String context = is.request.getParameter("cContext");
            // The context loads before the parameters, so the request's own values override it. A
            // name present in both takes the request's array whole, with no merging.
            boolean loaded = loadContext(context);
            m_values.putAll(is.request.getParameterMap());
            // A known context keeps its name, and its saved values are not updated. An unknown or
            // missing one has the merged values saved under a new name.
            m_context = loaded ? context : backupContext();
        }
    }

    /** The first value of a parameter, or null. */
    public String getVal(String name) {
        String[] vals = m_values.get(name);
        // An empty array counts as no value.
        return vals == null || vals.length == 0 ? null : vals[0];
    }

    public String[] getVals(String name) {
        return m_values.get(name);
    }

    /** Replaces the values by those of a saved context; false when there is none by that name. */
    public boolean loadContext(String context) {
        // Null is tested first because ConcurrentHashMap.get throws on a null key.
        Map<String, String[]> saved = context == null ? null : CONTEXTS.get(context);
        if (saved == null) {
            return false;
        }
        // Values absent from the saved context are dropped.
        m_values.clear();
        m_values.putAll(saved);
        m_context = context;
        return true;
    }

    /** Saves the values as a new context and returns its identifier. */
    public String backupContext() {
        // incrementAndGet gives each call its own number, across threads too.
        String context = Long.toString(NEXT_CONTEXT.incrementAndGet(), 36);
        // The map is copied, so later puts into m_values leave the saved context as it is; the
        // arrays themselves are shared.
        CONTEXTS.put(context, new HashMap<String, String[]>(m_values));
        m_context = context;
        return context;
    }
}
