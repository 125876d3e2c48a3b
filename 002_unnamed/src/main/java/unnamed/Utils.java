package unnamed;

import com.nttdocomo.ui.Display;
import com.nttdocomo.ui.Graphics;

/**
 * Colours, the screen size and the thread data helpers.
 */
public final class Utils {
    /** 0 text, 1 links, 2 background, 3 title and status. */
    private static final int[] COLORS = {0x000000, 0x0000cc, 0xffffff, 0x006600};

    private Utils() {
    }

    public static int getColor(int index) {
        int rgb = COLORS[index];
        return Graphics.getColorOfRGB(rgb >> 16, (rgb >> 8) & 0xff, rgb & 0xff);
    }

    public static int getScreenWidth() {
        return Display.getWidth();
    }

    // not yet: the thread data (dat blocks)

    public static byte[] mergeDiff(byte[] cached, byte[] diff) {
        throw new UnsupportedOperationException("mergeDiff");
    }

    public static String decode(byte[] data) {
        throw new UnsupportedOperationException("decode");
    }

    public static String[] extractTitle(String text) {
        throw new UnsupportedOperationException("extractTitle");
    }
}
