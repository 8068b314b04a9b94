package mellevex.exception;

/**
 * Checked exception of the server. Built from a message key and its parameters it is localized
 * (and compound when it has parameters); the message is then the key of messages.properties.
 */
public class IMException extends Exception {
    private static final long serialVersionUID = 1L;

    private final String[] m_params;
    private final boolean m_localized;

    /**
     * No message, not localized, no parameters.
     */
    public IMException() {
        this(null, false, null);
    }

    public IMException(String message) {
        this(message, false, null);
    }

    public IMException(String key, String[] params) {
        this(key, true, params);
    }

    /**
     * With localized set, the message is a messages.properties key. A null params array makes the
     * exception not compound.
     */
    private IMException(String message, boolean localized, String[] params) {
        super(message);
        m_localized = localized;
        m_params = params;
    }

    public boolean isLocalized() {
        return m_localized;
    }

    public boolean isCompound() {
        // A key built with null params is localized but not compound.
        return m_params != null;
    }

    public String[] getMessageParams() {
        return m_params;
    }
}
