package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Test;

/**
 * Thread data as the server sends it: ten block sizes, then the blocks (jars of posts).
 */
public class ThreadDataTest {
    /** Thread data of blocks 0 and 1, each given by its posts (none: an empty block). */
    private static byte[] data(String[] first, String[] second) throws Exception {
        ByteArrayOutputStream blocks = new ByteArrayOutputStream();
        StringBuilder sizes = new StringBuilder();
        for (String[] posts : new String[][] {first, second}) {
            ByteArrayOutputStream block = new ByteArrayOutputStream();
            if (posts.length > 0) {
                try (JarOutputStream jar = new JarOutputStream(block)) {
                    jar.putNextEntry(new JarEntry("datfile"));
                    for (String post : posts) {
                        jar.write((post + "\u001e").getBytes("MS932"));
                    }
                }
            }
            sizes.append(String.format("%06d", block.size()));
            blocks.write(block.toByteArray());
        }
        return (sizes + "000000000000000000000000000000000000000000000000" + blocks.toString("ISO-8859-1")).getBytes("ISO-8859-1");
    }

    private static String posts(byte[] data) {
        return String.join(",", Utils.extractTitle(Utils.decode(data)));
    }

    @Test
    public void blocksDecodedAndMerged() throws Exception {
        String[] none = {};
        byte[] cached = data(new String[] {"一", "二"}, none);
        assertEquals("一,二", posts(cached));
        // the diff's blocks replace the cached ones; the blocks it has not are kept
        byte[] merged = Utils.mergeDiff(cached, data(new String[] {"一", "二", "三"}, new String[] {"百一"}));
        assertEquals("一,二,三,百一", posts(merged));
        assertEquals("一,二,三,百一,百二", posts(Utils.mergeDiff(merged, data(none, new String[] {"百一", "百二"}))));
    }
}
