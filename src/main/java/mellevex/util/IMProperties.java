package mellevex.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Values in key=value configuration files.
 */
public class IMProperties {

    /** The properties of a file; null when it cannot be read. */
    public static Properties readFile(String file) {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
        } catch (IOException e) {
            // Any read failure, including a missing file, gives null.
            return null;
        }
        return props;
    }

    /**
     * The comma-separated values of a key; the default when the file or key is missing. An empty
     * value gives an empty array.
     */
    public static String[] readValuesFromFile(String file, String key, String[] def) {
        Properties props = readFile(file);
        String value = props == null ? null : props.getProperty(key);
        if (value == null) {
            return def;
        }
        value = value.trim();
        // Spaces around commas are dropped: " a , b " gives {a, b}. Trailing empty values are
        // dropped, but "a,,b" gives {a, "", b}.
        return value.isEmpty() ? new String[0] : value.split("\\s*,\\s*");
    }

    /** The values joined with the separator. */
    public static String assemble(String[] values, String separator) {
        StringBuilder sb = new StringBuilder();
        // An empty array gives an empty string.
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(values[i]);
        }
        return sb.toString();
    }
}
