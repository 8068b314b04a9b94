package mellevex.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Study keys: a key lets one session open one study without the worklist check (see Check).
 * A key is the HMAC-SHA256 of "study|sessionId" under a secret made at random when the server
 * starts, in hex; so it cannot be made without the server, is bound to the session, and the keys
 * of a run stop working when the server restarts (as its sessions do).
 */
public class IMKey {

    private static final byte[] SECRET = new byte[32];

    static {
        new SecureRandom().nextBytes(SECRET);
    }

    /** The key of the study for the session. */
    public static String genStudyKey(String study, String sid) {
        try {
            // A new Mac on each call, since one Mac instance must not be used by several threads
            // at once.
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SECRET, "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            // The '|' keeps ("1", "23") and ("12", "3") from hashing the same input.
            for (byte b : mac.doFinal((study + "|" + sid).getBytes(StandardCharsets.UTF_8))) {
                // Each byte becomes two lower-case hex digits, so the 32-byte HMAC gives a
                // 64-character key.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e); // every Java platform has HmacSHA256
        }
    }
}
