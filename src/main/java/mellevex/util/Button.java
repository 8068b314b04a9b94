package mellevex.util;

/**
 * A link button of a page; its label and title are messages (LocalizedMessage) named by key.
 */
public class Button {

    private final String m_href;
    private final String m_label;
    private final String m_title;

    public Button(String href, String labelKey, String titleKey) {
        m_href = href;
        // Both messages are looked up once, here, in the server's default language. A key with no
        // message shows as the key itself.
        m_label = LocalizedMessage.getSimpleMessage(labelKey);
        m_title = LocalizedMessage.getSimpleMessage(titleKey);
    }

    /** The button as an HTML link. */
    String toHTML() {
        return "<a class=\"button\" href=\"" + m_href + "\" title=\"" + m_title + "\">" + m_label + "</a>";
    }
}
