package com.calretro.rmisubstitute;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Context of one call: on the receiving side the HTTP request, the calling device, its user and
 * a session for that user; on the sending side the user and session the call is made for.
 */
public class RMIContext {
    private final HttpServletRequest m_request;
    private final String m_callerDevice;
    private final String m_user;
    private final Object m_session;
    /**
     * Starts empty for each context. A second addExtra with the same name replaces the earlier
     * value.
     */
    private final Map<String, Object> m_extras = new HashMap<String, Object>();

    /**
     * Nothing is checked here, so any argument may be null.
     */
    public RMIContext(HttpServletRequest request, String callerDevice, String user, Object session) {
        m_request = request;
        m_callerDevice = callerDevice;
        m_user = user;
        m_session = session;
    }

    /** The device the call came from; null on the sending side. */
    public String getCallerDevice() {
        return m_callerDevice;
    }

    public HttpServletRequest getRequest() {
        return m_request;
    }

    public String getUser() {
        return m_user;
    }

    public Object getSession() {
        return m_session;
    }

    public void addExtra(String name, Object value) {
        m_extras.put(name, value);
    }

    /**
     * Returns null both for a name never added and for one added with a null value.
     */
    public Object getExtra(String name) {
        return m_extras.get(name);
    }
}
