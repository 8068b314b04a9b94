package mellevex.util;

import mellevex.imsession.IMEnvBase;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Map;

/**
 * Small helpers shared by the server: logging, strings, URL coding, files and commands.
 */
public class Helper {
    private static final Syslog m_logger = Syslog.debugLogger();

    public static void DEBUG(String message) {
        // Syslog severities: 7 is debug, 6 is info and 3 is error.
        m_logger.syslog(7, message);
    }

    public static void DEBUG(String where, String message) {
        m_logger.syslog(7, where + ": " + message);
    }

    public static void INFOLOG(String message) {
        m_logger.syslog(6, message);
    }

    public static void ERRORLOG(String message) {
        m_logger.syslog(3, message);
    }

    public static void defaultCatch(Throwable t) {
        ERRORLOG(throwable2String(t));
    }

    public static String throwable2String(Throwable t) {
        StringWriter sw = new StringWriter();
        // The whole stack trace, including its causes, as text.
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /** Arrays by their elements; anything else by its own toString. */
    public static String toString(Object o) {
        if (o instanceof Object[]) {
            // deepToString also prints nested arrays by their elements. Primitive arrays are not
            // Object[] and go to String.valueOf.
            return Arrays.deepToString((Object[]) o);
        }
        // Null gives "null".
        return String.valueOf(o);
    }

    /** Replaces every occurrence of from in s. */
    public static String replace(String s, String from, String to) {
        // Literal text, not a regular expression.
        return s.replace(from, to);
    }

    public static String URLEncode(String s) {
        return URLEncodeUTF8(s);
    }

    public static String URLEncodeUTF8(String s) {
        try {
            // Form encoding: a space becomes '+', not %20.
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this is not expected.
            throw new IllegalStateException(e);
        }
    }

    public static String URLDecode(String s) throws UnsupportedEncodingException {
        return URLDecoder.decode(s, "UTF-8");
    }

    /** A task class prefix from a folder path: "/a/b/" gives "a.b". */
    public static String convertPathForJavaTask(String path) {
        // Strips leading and trailing slashes, even repeated ones: "//a/b//" gives "a.b". An inner
        // "//" becomes "..".
        return path.replaceAll("^/+|/+$", "").replace('/', '.');
    }

    /**
     * Starts a command and returns without waiting for it. env entries NAME=value are added to
     * the environment of this process.
     */
    public static Process runCommand(String[] cmd, String[] env) throws IOException {
        // With inheritIO the command writes to this process's own streams. Its output cannot be
        // read from the returned Process.
        ProcessBuilder pb = new ProcessBuilder(cmd).inheritIO();
        Map<String, String> environment = pb.environment();
        // LOG_HOME may be a system property only; the command gets it too (the stand-ins log there).
        if (IMEnvBase.getEnv("LOG_HOME") != null) {
            environment.put("LOG_HOME", IMEnvBase.getEnv("LOG_HOME"));
        }
        if (env != null) {
            for (String entry : env) {
                // Splits at the first '=', so a value may itself contain '='. Every entry must
                // contain '='.
                int eq = entry.indexOf('=');
                environment.put(entry.substring(0, eq), entry.substring(eq + 1));
            }
        }
        INFOLOG("running " + toString(cmd));
        return pb.start();
    }

    /** Writes text to a file, creating its folder; a failure is logged. */
    public static void writeTextFile(String path, String text) {
        File file = new File(path);
        // The path must include a folder; getParentFile is null for a bare file name.
        file.getParentFile().mkdirs();
        try (FileWriter out = new FileWriter(file)) {
            // Null text gives an empty file. An existing file is overwritten.
            out.write(text == null ? "" : text);
        } catch (IOException e) {
            defaultCatch(e);
        }
    }
}
