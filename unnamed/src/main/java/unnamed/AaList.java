/*
 * Keeps a pixel offset into a list of unwrapped rows, where each item's first element is its text.
 * paint stores the viewport size that lineDown and scrollRight clamp against, so their limits
 * follow the last paint.
 */
package unnamed;

import com.nttdocomo.ui.Font;
import com.nttdocomo.ui.Graphics;

/**
 * The list of text rows shown unwrapped and scrolled by dots (AA mode).
 */
public final class AaList {
    private final Object[][] items;
    private int x = 0;
    private int y = 0;
    private int width = 0;
    private int height = 0;

    AaList(Object[][] items) {
        this.items = items;
    }

    public void lineUp(int step) {
        y = Math.max(0, y - step);
    }

    /**
     * The limit is the height of all rows minus the view: 10 rows of 14 dots in an 84-dot view
     * stop at y 56.
     */
    public void lineDown(int step) {
        y = Math.max(0, Math.min(y + step, items.length * AppCanvas.lineHeight() - height));
    }

    /** Scrolls left; false if already at the left end. */
    public boolean scrollLeft(int step) {
        if (x == 0) {
            return false;
        }
        x = Math.max(0, x - step);
        return true;
    }

    /** Scrolls right; false if the widest row is already shown to its end. */
    public boolean scrollRight(int step) {
        Font font = Font.getDefaultFont();
        int widest = 0;
        for (int i = 0; i < items.length; i++) {
            widest = Math.max(widest, font.stringWidth((String) items[i][0]));
        }
        if (x + width >= widest) {
            return false;
        }
        x += step;
        return true;
    }

    void paint(Graphics g, int top, int width, int height) {
        this.width = width;
        this.height = height;
        Font font = Font.getDefaultFont();
        int lineHeight = AppCanvas.lineHeight();
        for (int i = y / lineHeight; i < items.length && (i * lineHeight - y) < height; i++) {
            String row = (String) items[i][0];
            int skip = 0;
            int shown = 0;
            // Drops whole characters until their width reaches x, so a character cut by the left
            // edge is not drawn: with 8-dot characters and x 20, three are dropped and the rest
            // starts at 4.
            while (shown < row.length() && skip < x) {
                skip += font.stringWidth(row.substring(shown, ++shown));
            }
            g.drawString(row.substring(shown), skip - x, top + i * lineHeight - y + font.getAscent() + 1);
        }
    }
}
