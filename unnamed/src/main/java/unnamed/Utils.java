package unnamed;

import com.nttdocomo.ui.Display;
import com.nttdocomo.ui.Graphics;
import com.nttdocomo.util.JarInflater;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

/**
 * Colours, the screen size and the thread data helpers.
 */
public final class Utils {
    /** 0 text, 1 links, 2 background, 3 title and status. */
    private static final int[] DEFAULT_COLORS = {0x000000, 0x0000cc, 0xffffff, 0x006600};
    /**
     * Starts as the defaults; setColors falls back to the defaults whenever its spec is not
     * usable.
     */
    private static int[] colors = DEFAULT_COLORS;
    /** The colours of a colour link that take the places of the four (1: the first colour). */
    private static final int[] SCHEME = {3, 4, 1, 8};

    public static int getColor(int index) {
        int rgb = colors[index];
        // Splits 0xRRGGBB into its parts, e.g. 0x0000cc gives 0, 0, 204.
        return Graphics.getColorOfRGB(rgb >> 16, (rgb >> 8) & 0xff, rgb & 0xff);
    }

    /**
     * The colours of a colour link ("color" and eight colours R,G,B, all separated by commas:
     * background, ..., text, links, ..., title); not one: the default colours.
     */
    public static void setColors(String spec) {
        // Reset first, so every early return below leaves the default colours.
        colors = DEFAULT_COLORS;
        // Eight colours of three components each.
        int[] numbers = new int[24];
        int count = 0;
        // Skips the leading word. With no comma, from is 0 and the loop does not run, so count
        // stays 0.
        int from = spec.indexOf(',') + 1;
        try {
            // After the last number, end is the length, so from passes the length and the loop
            // stops.
            for (int end = spec.indexOf(',', from); from > 0 && from < spec.length(); end = spec.indexOf(',', from)) {
                end = end < 0 ? spec.length() : end;
                numbers[count++] = Integer.parseInt(spec.substring(from, end).trim());
                from = end + 1;
            }
        } catch (RuntimeException e) {
            return;
        }
        // Exactly 24 numbers are needed, after the word "color".
        if (count != numbers.length || !spec.startsWith("color")) {
            return;
        }
        int[] chosen = new int[SCHEME.length];
        for (int i = 0; i < chosen.length; i++) {
            // Each colour takes three numbers, e.g. SCHEME value 3 gives n = 6, so numbers[6..8]
            // hold its R, G, B.
            int n = (SCHEME[i] - 1) * 3;
            chosen[i] = (numbers[n] << 16) | (numbers[n + 1] << 8) | numbers[n + 2];
        }
        colors = chosen;
    }

    public static int getScreenWidth() {
        return Display.getWidth();
    }

    /** The thread data's block sizes: ten numbers of 6 digits, then the blocks. */
    private static int blockSize(byte[] data, int block) {
        // The header is 60 bytes of ten 6-digit sizes. For example, block 2's size is in bytes
        // 12..17.
        return Integer.parseInt(new String(data, block * 6, 6));
    }

    /**
     * Thread data with new posts (diff, from the server) merged into the cached: each block the
     * diff has replaces the cached one.
     */
    public static byte[] mergeDiff(byte[] cached, byte[] diff) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < 10; i++) {
            // The new header takes the diff's size where it is non-zero, and the cached size
            // otherwise. This must agree with the choice made in the body loop below.
            int size = blockSize(diff, i) > 0 ? blockSize(diff, i) : blockSize(cached, i);
            out.write(NumFormat.format(size, "000000").getBytes(), 0, 6);
        }
        // Both bodies start after the 60-byte header.
        int cachedFrom = 60;
        int diffFrom = 60;
        for (int i = 0; i < 10; i++) {
            int cachedSize = blockSize(cached, i);
            int diffSize = blockSize(diff, i);
            if (diffSize > 0) {
                out.write(diff, diffFrom, diffSize);
            } else {
                out.write(cached, cachedFrom, cachedSize);
            }
            // Each offset moves by its own array's size, whichever block was written, to stay on
            // that array's next block.
            cachedFrom += cachedSize;
            diffFrom += diffSize;
        }
        return out.toByteArray();
    }

    /** The posts of thread data: the entry "datfile" of each block, one after the other. */
    public static String decode(byte[] data) {
        StringBuffer text = new StringBuffer();
        // Blocks of size 0 are skipped; they take no bytes in the body.
        int from = 60;
        for (int i = 0; i < 10; i++) {
            int size = blockSize(data, i);
            if (size > 0) {
                byte[] block = new byte[size];
                System.arraycopy(data, from, block, 0, size);
                text.append(new String(inflate(block, "datfile")));
                from += size;
            }
        }
        return text.toString();
    }

    /** An entry of a jar the server sent. */
    public static byte[] inflate(byte[] jar, String name) {
        try {
            JarInflater inflater = new JarInflater(jar);
            byte[] data = FileStore.readAll(inflater.getInputStream(name));
            inflater.close();
            return data;
        } catch (Exception e) {
            // Any failure to open or read the entry becomes a RuntimeException carrying only its
            // message.
            throw new RuntimeException(e.toString());
        }
    }

    /** The posts of the text, each ended by the byte 30. */
    public static String[] splitPosts(String text) {
        Vector posts = new Vector();
        int from = 0;
        // Text after the last separator is dropped; text without a separator gives an empty array.
        for (int end = text.indexOf('\u001e'); end >= 0; end = text.indexOf('\u001e', from)) {
            posts.addElement(text.substring(from, end));
            from = end + 1;
        }
        String[] result = new String[posts.size()];
        posts.copyInto(result);
        return result;
    }
}
