/*
 * Builds a boxed HTML table for a JSP page. The constructor fixes the title and width, setMessage
 * and addButton fill in the rest in any order, and print writes the whole table to the page output
 * in one pass.
 */
package mellevex.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.jsp.JspWriter;

/**
 * A box of an HTML page: a title bar, a message (HTML) and a row of buttons.
 */
public class MessageBox {

    private final String m_title;
    private final String m_width;
    /**
     * Starts empty, so print writes an empty message cell when setMessage is never called.
     */
    private String m_message = "";
    private final List<Button> m_buttons = new ArrayList<Button>();

    public MessageBox(String title, String width) {
        m_title = title;
        m_width = width;
    }

    public void setMessage(String html) {
        m_message = html;
    }

    public void addButton(Button button) {
        m_buttons.add(button);
    }

    /**
     * Title and message are written exactly as given, so both go into the page as HTML. Each
     * button's markup is followed by a space, and with no buttons the last row is an empty
     * centered cell.
     */
    public void print(JspWriter out) throws IOException {
        out.println("<table class=\"messagebox\" width=\"" + m_width + "\">");
        out.println("<tr><th>" + m_title + "</th></tr>");
        out.println("<tr><td>" + m_message + "</td></tr>");
        out.print("<tr><td align=\"center\">");
        for (Button button : m_buttons) {
            out.print(button.toHTML() + " ");
        }
        out.println("</td></tr>");
        out.println("</table>");
    }
}
