package mellevex.http;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RMIException;
import com.calretro.rmisubstitute.RMISubstituteCore;
import com.calretro.rmisubstitute.call.AbstractSimpleCall;
import com.calretro.rmisubstitute.call.AbstractSingleCall;
import com.calretro.rmisubstitute.iface.PeerChecker;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.SQLException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The call servlet: runs the calls other devices send (see RMISubstituteCore for the format),
 * and sends calls to other devices.
 * <p>
 * A call runs with a context of the request, the calling device and a session for the calling
 * user (without rights). A call that is a PeerChecker is refused when its check answers null.
 */
public class RMISubstitute extends HttpServlet {
    private static final long serialVersionUID = 1L;

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        boolean succeeded = false;
        Object answer;
        try {
            // Three objects are read in order: caller device id, user, call. This order must match
            // what RMISubstituteCore writes.
            ObjectInputStream in = new ObjectInputStream(request.getInputStream());
            String callerDevice = (String) in.readObject();
            String user = (String) in.readObject();
            AbstractSimpleCall<?> call = (AbstractSimpleCall<?>) in.readObject();
            // A new session for the calling user on every call. It carries the request, the
            // response and the remote address.
            IMSession session = new IMSession(user, "");
            session.request = request;
            session.response = response;
            session.regIP = request.getRemoteAddr();
            RMIContext context = new RMIContext(request, callerDevice, user, session);
            // The check runs before the call, so a refused call does not run at all.
            if (call instanceof PeerChecker && ((PeerChecker) call).checkPeer(context) == null) {
                throw new RMIException("Call " + call.getCallName() + " from " + callerDevice + " at "
                                       + request.getRemoteAddr() + " refused: not a known peer");
            }
            answer = call.run(context);
            succeeded = true;
        } catch (Throwable t) {
            Helper.ERRORLOG("RMISubstitute: call failed: " + t);
            answer = t;
        }
        byte[] body;
        try {
            // The answer is a boolean (true for success) followed by the result or the Throwable.
            // An answer that cannot be serialized is replaced by a failed RMIException.
            body = serialize(succeeded, answer);
        } catch (IOException e) {
            // If this fails as well, the IOException leaves doPost and no body is written.
            body = serialize(false, new RMIException("The answer of the call could not be sent: " + e));
        }
        response.setContentType(RMISubstituteCore.CONTENT_TYPE);
        // The answer is serialized into memory first so that its exact length is known here.
        response.setContentLength(body.length);
        response.getOutputStream().write(body);
    }

    private static byte[] serialize(boolean succeeded, Object answer) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream flushes it before toByteArray.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeBoolean(succeeded);
            out.writeObject(answer);
        }
        return bytes.toByteArray();
    }

    /** The context for calls made for this thread's session. */
    public static RMIContext getContext() {
        return getContext(IMSession.getSession());
    }

    /** The context for calls made for a session (null for none). */
    public static RMIContext getContext(IMSession is) {
        // The caller device is left null. The user is the session's regID, or null without a
        // session.
        return new RMIContext(is == null ? null : is.request, null, is == null ? null : is.regID, is);
    }

    /**
     * Runs a call on a device (a null context means getContext()). The exceptions of the call
     * there come back as they are; any other checked one comes wrapped in an RMIException.
     */
    public static <T> T invokeThere(RMIContext context, String deviceId, AbstractSimpleCall<T> call)
        throws SQLException, IMException, IOException, ClassNotFoundException, RMIException {
        try {
            // Exceptions of the declared types and unchecked ones pass through as they are.
            return RMISubstituteCore.invokeThere(context == null ? getContext() : context, deviceId, call);
        } catch (SQLException | IMException | IOException | ClassNotFoundException | RMIException | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RMIException(call.getCallName() + " failed on " + deviceId + ": " + e, e);
        }
    }

    /**
     * Runs the public static method of the class on a device, with the context there followed by
     * the arguments, and returns what it returns.
     */
    public static Object invokeThere(RMIContext context, String deviceId, Class<?> clazz, String method, Object[] args)
        throws SQLException, IMException, IOException, ClassNotFoundException, RMIException {
        return invokeThere(context, deviceId, new StaticMethodCall(clazz, method, args));
    }

    /** A call of a public static method taking (RMIContext, args...). */
    static class StaticMethodCall extends AbstractSingleCall<Object> {
        private static final long serialVersionUID = 1L;
        private final Class<?> m_class;
        private final String m_method;
        private final Object[] m_args;

        StaticMethodCall(Class<?> clazz, String method, Object[] args) {
            m_class = clazz;
            m_method = method;
            m_args = args;
        }

        @Override
        public String getCallName() {
            return "Static." + m_class.getName() + "." + m_method;
        }

        @Override
        public Object run(RMIContext context) throws Exception {
            // The context goes first: arguments (a, b) call method(context, a, b).
            Object[] args = new Object[m_args.length + 1];
            args[0] = context;
            System.arraycopy(m_args, 0, args, 1, m_args.length);
            // getMethods lists only public methods, inherited ones included. The first static
            // method with this name and parameter count is invoked, whatever its parameter types.
            // Among such overloads, which one comes first is not specified.
            for (Method method : m_class.getMethods()) {
                if (method.getName().equals(m_method) && Modifier.isStatic(method.getModifiers())
                    && method.getParameterTypes().length == args.length) {
                    try {
                        // A null target because the method is static.
                        return method.invoke(null, args);
                    } catch (InvocationTargetException e) {
                        // The method's own exception is rethrown, so the caller sees it instead of
                        // the reflection wrapper. An Error cause stays wrapped.
                        if (e.getCause() instanceof Exception) {
                            throw (Exception) e.getCause();
                        }
                        throw e;
                    }
                }
            }
            // The count in the message includes the context argument.
            throw new RMIException("No public static method " + m_method + " with " + args.length
                                   + " parameters in " + m_class.getName());
        }
    }
}
