package mellevex.imsession;

import mellevex.exception.IMContextException;
import mellevex.http.IMRequest;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;

/**
 * The signed-in user's session for one request. The user comes from the container's login;
 * the rights are the letters A-Z that the user has as roles.
 */
public class IMSession {
    private static final ThreadLocal<IMSession> CURRENT = new ThreadLocal<IMSession>();

    public String regID;
    public String regRights;
    public String regIP;
    public String regCookie;
    public String _sid;
    public String httpx_host;
    public JspWriter out;
    public HttpServletRequest request;
    public HttpServletResponse response;
    public IMRequest imRequest;

    /** The session of a page or servlet request; it becomes this thread's session. */
    public IMSession(HttpServletRequest request, HttpServletResponse response, JspWriter out)
        throws IMContextException {
        this.request = request;
        this.response = response;
        this.out = out;
        regID = request.getRemoteUser();
        StringBuilder rights = new StringBuilder();
        // All 26 one-letter roles are tested in alphabetical order. For example, roles C and A
        // give "AC".
        for (char right = 'A'; right <= 'Z'; right++) {
            if (request.isUserInRole(String.valueOf(right))) {
                rights.append(right);
            }
        }
        regRights = rights.toString();
        regIP = request.getRemoteAddr();
        // getSession(true) creates an HTTP session when there is none. The cookie value is the
        // session ID.
        _sid = request.getSession(true).getId();
        regCookie = _sid;
        httpx_host = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort();
        // Set before createIMRequest, so this is already the thread's session while the request is
        // read. If createIMRequest throws, it remains the thread's session.
        CURRENT.set(this);
        createIMRequest(true);
    }

    /** A session without a request, for a user and rights (tasks); it becomes this thread's session. */
    public IMSession(String user, String rights) {
        regID = user;
        regRights = rights;
        // A task session has no request, response, out or imRequest; all stay null.
        CURRENT.set(this);
    }

    /** This thread's session, or null. */
    public static IMSession getSession() {
        return CURRENT.get();
    }

    /** True when this thread's request came through the /GetPbs/ servlet mapping. */
    public static boolean isGetPbsServlet() {
        IMSession is = getSession();
        // Without a session or a request, the answer is false.
        return is != null && is.request != null
            && is.request.getRequestURI().startsWith(is.request.getContextPath() + "/GetPbs/");
    }

    public boolean hasRight(String right) {
        // This is a substring test. With rights "ABC", "BC" is true but "AC" is false.
        return regRights != null && regRights.contains(right);
    }

    /**
     * Creates the request's parameters (see IMRequest); a cContext that names no saved context
     * is refused.
     */
    public void createIMRequest(boolean readRequest) throws IMContextException {
        imRequest = new IMRequest(this, readRequest);
        // Checked only when the request is read and cContext is given.
        if (readRequest && request != null && request.getParameter("cContext") != null
            && !request.getParameter("cContext").equals(imRequest.m_context)) {
            throw new IMContextException("Unknown request context " + request.getParameter("cContext"));
        }
    }
}
