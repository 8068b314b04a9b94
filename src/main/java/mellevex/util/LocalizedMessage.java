package mellevex.util;

import java.text.Format;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Messages of messages.properties by key, in the server's language or in English. A key that
 * has no message is returned as it is.
 */
public class LocalizedMessage {

    private static String lookup(String key, Locale locale) {
        try {
            // A missing bundle and a missing key both throw MissingResourceException, so both
            // return the key itself.
            return ResourceBundle.getBundle("messages", locale).getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }

    public static String getSimpleMessage(String key) {
        return lookup(key, Locale.getDefault());
    }

    public static String getEnglishMessage(String key) {
        return lookup(key, Locale.ENGLISH);
    }

    /**
     * The message with its parameters put in; a parameter whose Format is not null is formatted
     * by it. The last flag is taken for the callers and changes nothing here.
     */
    public static String getCompoundMessage(String key, Format[] formats, Object[] params, boolean flag) {
        return format(getSimpleMessage(key), formats, params);
    }

    public static String getEnglishCompoundMessage(String key, Format[] formats, Object[] params, boolean flag) {
        return format(getEnglishMessage(key), formats, params);
    }

    private static String format(String pattern, Format[] formats, Object[] params) {
        // The text follows MessageFormat rules. A single quote starts quoted text, so a literal
        // apostrophe is written as two.
        MessageFormat mf = new MessageFormat(pattern);
        // formats[i] applies to argument {i}. formats may be shorter than params, and a null entry
        // keeps the pattern's own format.
        for (int i = 0; i < formats.length; i++) {
            if (formats[i] != null) {
                mf.setFormatByArgumentIndex(i, formats[i]);
            }
        }
        return mf.format(params);
    }
}
