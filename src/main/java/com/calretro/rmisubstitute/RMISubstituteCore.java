package com.calretro.rmisubstitute;

import com.calretro.rmisubstitute.call.AbstractSimpleCall;
import com.calretro.rmisubstitute.iface.RmiDotcomHelper;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;

/**
 * The sending side of a call: an HTTP POST to the call servlet of the device.
 * <p>
 * The request body holds, Java-serialized, the id of the calling device, the user and the call.
 * The answer holds a flag (true: a result follows, false: an exception follows) and the result or
 * the exception.
 */
public class RMISubstituteCore {
    /** The path of the call servlet on every device. */
    public static final String PATH = "/rmi";
    /**
     * Sent as the Content-Type of every call request.
     */
    public static final String CONTENT_TYPE = "application/x-java-serialized-object";

    /**
     * Runs the call on the device and returns its result; an exception of the call there is
     * thrown here as it is (an Error comes wrapped in an RMIException).
     */
    @SuppressWarnings("unchecked")
    public static <T> T invokeThere(RMIContext context, String deviceId, AbstractSimpleCall<T> call) throws Exception {
        RmiDotcomHelper dotcom = RmiSubstituteStub.getDotcomHelper();
        HttpURLConnection conn = (HttpURLConnection) dotcom.getUrl(deviceId, PATH).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", CONTENT_TYPE);
        // The write order is the wire format: sender id, then user, then call. The receiver must
        // read in the same order. Closing the stream ends the body before the answer is read.
        try (ObjectOutputStream out = new ObjectOutputStream(conn.getOutputStream())) {
            out.writeObject(dotcom.getSelfDeviceID());
            out.writeObject(context.getUser());
            out.writeObject(call);
        }
        // HttpURLConnection throws IOException here on an HTTP error status, so such a failure
        // reaches the caller as an IOException, not an RMIException.
        try (ObjectInputStream in = new ObjectInputStream(conn.getInputStream())) {
            boolean succeeded = in.readBoolean();
            Object answer = in.readObject();
            if (succeeded) {
                // The cast is unchecked, so a result of the wrong type fails only where the caller
                // uses it.
                return (T) answer;
            }
            // An Exception from the far device, RMIException subtypes included, is rethrown
            // unchanged.
            if (answer instanceof Exception) {
                throw (Exception) answer;
            }
            throw new RMIException(call.getCallName() + " failed on " + deviceId, (Throwable) answer);
        }
    }
}
