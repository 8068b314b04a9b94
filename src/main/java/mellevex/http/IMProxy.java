/*
 * Builds a java.net.URL from scheme, host, port and path; an unknown scheme throws
 * MalformedURLException.
 */
package mellevex.http;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * URLs of other servers.
 */
public class IMProxy {

    public static URL createURL(String scheme, String host, int port, String path) throws MalformedURLException {
        return new URL(scheme, host, port, path);
    }
}
