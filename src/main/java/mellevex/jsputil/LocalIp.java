package mellevex.jsputil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;

/**
 * Tells whether an address is this machine's.
 */
public class LocalIp {

    /** True for a loopback address or an address of one of this machine's interfaces. */
    public static boolean isLocal(String ip) {
        try {
            InetAddress address = InetAddress.getByName(ip);
            return address.isLoopbackAddress() || NetworkInterface.getByInetAddress(address) != null;
        } catch (IOException e) {
            // An unresolvable name or a failed interface lookup both count as not local, never as
            // an exception.
            return false;
        }
    }
}
