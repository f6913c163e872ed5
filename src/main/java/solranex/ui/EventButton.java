package solranex.ui;

import java.awt.Color;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JButton;

/**
 * A flat coloured button standing for one frame (or track) of the event viewer. It carries a data
 * object for its click handler, and its label and tooltip can be given as plain text that is shown
 * as HTML, so that line breaks survive.
 */
public class EventButton extends JButton {
    private Object data;
    private String label;
    private String details;

    /**
     * The first colour fills the button, the second draws its frame and its text.
     */
    public EventButton(Color background, Color foreground) {
        super();
        this.setBackground(background);
        this.setForeground(foreground);
        // Opaque, so the background colour is painted even by look-and-feels that would skip it.
        this.setOpaque(true);
        this.setFocusPainted(false);
        // This line border replaces the look-and-feel's border, so the frame matches the text
        // colour.
        this.setBorder(BorderFactory.createLineBorder(foreground));
        // A zero margin leaves the whole button width for the text.
        this.setMargin(new Insets(0, 0, 0, 0));
    }

    public final Object getData() {
        return this.data;
    }

    public final void setData(Object data) {
        this.data = data;
    }

    /**
     * Returns the text for a reader: the label and, below it, the tooltip's details, both as they
     * were given (without HTML markup).
     */
    @Override
    public final String getLabel() {
        // Empty details count as none, so no trailing line break is added.
        if (this.details == null || this.details.isEmpty()) {
            return this.label;
        }
        if (this.label == null || this.label.isEmpty()) {
            return this.details;
        }
        // Label "Run" with details "x" gives "Run\nx".
        return this.label + "\n" + this.details;
    }

    /**
     * With html true, the text is shown as HTML with each line break kept.
     */
    public final void setLabel(String text, Boolean html) {
        this.label = text;
        // html is unboxed, so it must not be null.
        this.setText(html ? toHtml(text) : text);
    }

    /**
     * With html true, the tooltip is shown as HTML with each line break kept.
     */
    public final void setTooltip(String text, Boolean html) {
        this.details = text;
        this.setToolTipText(html ? toHtml(text) : text);
    }

    private static String toHtml(String text) {
        if (text == null || text.isEmpty()) {
            // Null or empty text is returned without the html wrapper.
            return text;
        }
        // & is escaped first so that the entities added after it are not escaped again. "a<b\nc"
        // becomes "<html>a&lt;b<br>c</html>".
        return "<html>" + text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>") + "</html>";
    }
}
