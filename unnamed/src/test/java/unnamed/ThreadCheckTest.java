package unnamed;

import static org.junit.Assert.assertTrue;
import static unnamed.PhoneDriver.last;
import static unnamed.ServerSupport.bookmark;
import static unnamed.ServerSupport.post;

import org.junit.Test;

/**
 * The new-post check of the thread bookmarks (0).
 */
public class ThreadCheckTest {
    @Test
    public void newPostsAndGoneThreads() throws Exception {
        // Appending after the first post's closing "<>" fills its title field; the other posts
        // leave that field empty.
        ServerSupport.dat("news.2ch.net/c6", "1200080000", post("", "A", "一") + "C6 (2)", post("", "B", "二"));
        PhoneDriver phone = new PhoneDriver(ServerSupport.url(), false);
        // read and kept; the other bookmark's thread has fallen
        String out = phone.run("soft2", "3", bookmark("C6 (2)", "c6", "1200080000") + bookmark("Gone", "news", "1100000000"),
            "down", "down", "select", "soft1", "1", "0");
        assertTrue(last(out).contains("\nC6 (2)\n×[Gone]\n"));
        // two new posts: "+2", and they are merged into the kept posts
        ServerSupport.append("news.2ch.net/c6", "1200080000", post("", "C", "三"), post("", "D", "四"));
        // Each screen starts with "----", so screens[0] is the empty text before the first screen.
        String[] screens = phone.run("0", "select", "9").split("----\n");
        // The title is now "C6 (4)", with "+2" for the appended posts, and the fallen thread keeps
        // its ×.
        assertTrue(screens[2].contains("\n[C6 (4)+2]\n×Gone\n"));
        assertTrue(screens[4].contains("[戻]4/4:"));
    }
}
