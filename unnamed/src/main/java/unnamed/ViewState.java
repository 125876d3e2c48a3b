package unnamed;

import com.nttdocomo.ui.Display;
import com.nttdocomo.ui.Font;

import java.util.Vector;

/**
 * State of a text view: its text with link markup, the link targets by link number, the
 * selected link, the first row shown and the rows the text breaks into.
 */
public class ViewState {
    /** Link targets by link number. */
    public String[] lines = new String[0];
    /** Selected link number, -1 for none. */
    public int selected = -1;
    /** First row shown. */
    public int scrollTop = 0;
    /** Moving past the last link goes to the first one and back. */
    public boolean wrap = false;
    /** The media list is shown. */
    public boolean mediaMode = false;

    String text = null;
    /** The text's pieces {String, Integer link} (LinkText.parse). */
    private Vector pieces = new Vector();
    int width = Display.getWidth();
    int visible = Display.getHeight() / AppCanvas.lineHeight() - 3;
    /** Rows of pieces {String, Integer link}; null until laid out again. */
    private Vector rows = null;
    /** Link numbers in the order they first appear. */
    private Vector order = null;
    private Vector linkRows = null;

    void setText(String text) {
        this.text = text;
        pieces = new Vector();
        lines = LinkText.parse(text, pieces);
        reset();
        if (selected >= lines.length) {
            selected = LinkText.firstLink(text);
        }
    }

    /** Forgets the rows, so that they are laid out again. */
    public void reset() {
        rows = null;
    }

    void layout(int width, int visible) {
        if (width != this.width) {
            this.width = width;
            rows = null;
        }
        this.visible = visible;
        if (rows == null) {
            order = new Vector();
            linkRows = new Vector();
            rows = breakRows(width, order, linkRows);
        }
    }

    /** The rows of text as shown (width 0: not wrapped). */
    public Vector getRows(int width) {
        Vector rows = breakRows(width, new Vector(), new Vector());
        Vector texts = new Vector();
        for (int r = 0; r < rows.size(); r++) {
            StringBuffer row = new StringBuffer();
            Vector pieces = (Vector) rows.elementAt(r);
            for (int i = 0; i < pieces.size(); i++) {
                row.append((String) ((Object[]) pieces.elementAt(i))[0]);
            }
            texts.addElement(row.toString());
        }
        return texts;
    }

    private Vector breakRows(int width, Vector order, Vector linkRows) {
        Font font = Font.getDefaultFont();
        Vector rows = new Vector();
        Vector row = new Vector();
        int x = 0;
        for (int p = 0; p < pieces.size(); p++) {
            String piece = (String) ((Object[]) pieces.elementAt(p))[0];
            Integer link = (Integer) ((Object[]) pieces.elementAt(p))[1];
            if (link.intValue() >= 0 && !order.contains(link)) {
                order.addElement(link);
                linkRows.addElement(new Integer(rows.size()));
            }
            StringBuffer part = new StringBuffer();
            for (int i = 0; i < piece.length(); i++) {
                char c = piece.charAt(i);
                if (c == '\r' || (c >= '\u0003' && c <= '\u0006')) {
                    // the highlight marks of the posts are not drawn
                    continue;
                }
                int w = font.stringWidth(String.valueOf(c));
                if (c == '\n' || (width > 0 && x + w > width && x > 0)) {
                    if (part.length() > 0) {
                        row.addElement(new Object[] {part.toString(), link});
                        part = new StringBuffer();
                    }
                    rows.addElement(row);
                    row = new Vector();
                    x = 0;
                    if (c == '\n') {
                        continue;
                    }
                }
                part.append(c);
                x += w;
            }
            if (part.length() > 0) {
                row.addElement(new Object[] {part.toString(), link});
            }
        }
        if (row.size() > 0) {
            rows.addElement(row);
        }
        return rows;
    }

    int rowCount() {
        layout(width, visible);
        return rows.size();
    }

    /** The pieces {String, Integer link} of a row. */
    Vector row(int index) {
        layout(width, visible);
        return (Vector) rows.elementAt(index);
    }

    /** The row a link first appears on, -1 if it is not in the text. */
    int rowOf(int link) {
        layout(width, visible);
        int i = order.indexOf(new Integer(link));
        return i < 0 ? -1 : ((Integer) linkRows.elementAt(i)).intValue();
    }

    public void selectPrevious() {
        move(-1);
    }

    public void selectNext() {
        move(1);
    }

    /** Selects the link before or after the selected one in the order they appear. */
    private void move(int step) {
        layout(width, visible);
        int count = order.size();
        if (count == 0) {
            return;
        }
        int i = order.indexOf(new Integer(selected));
        if (i < 0) {
            i = step > 0 ? 0 : count - 1;
        } else if (i + step >= 0 && i + step < count) {
            i += step;
        } else if (wrap) {
            i = step > 0 ? 0 : count - 1;
        }
        selected = ((Integer) order.elementAt(i)).intValue();
    }

    /** Scrolls so that the link's row is shown. */
    public void scrollTo(int link) {
        int row = rowOf(link);
        if (row >= 0 && row < scrollTop) {
            scrollTop = row;
        } else if (row >= scrollTop + visible) {
            scrollTop = row - visible + 1;
        }
    }
}
