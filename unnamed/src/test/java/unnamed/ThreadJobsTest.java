package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.PhoneDriver.last;
import static unnamed.ServerSupport.bookmark;
import static unnamed.ServerSupport.post;

import java.util.Random;

import org.junit.Test;

/**
 * Opening a thread: loaded when it has no cache, else read from its cache; kept, not kept,
 * deleted or kept in SP on close.
 */
public class ThreadJobsTest {
    @Test
    public void openKeepAndClose() throws Exception {
        // Only the first post carries the title, T6.
        ServerSupport.dat("news.2ch.net/t6", "1200050000", post("", "A", "一") + "T6", post("", "B", "二"), post("", "C", "三"));
        PhoneDriver phone = new PhoneDriver(ServerSupport.url(), true);
        String[] screens = phone.run("soft2", "3", bookmark("T6", "t6", "1200050000"), "down", "down", "select", "9", "soft1", "1").split("----\n");
        assertTrue(screens[7].startsWith("【スレ内容】T6\n[戻]1/3:"));
        assertTrue(screens[8].contains("[戻]3/3:"));
        // kept: read from the cache at the post read last; 5 fetches the new post
        ServerSupport.append("news.2ch.net/t6", "1200050000", post("", "D", "四"));
        screens = phone.run("down", "down", "select", "5", "soft1", "2").split("----\n");
        // Reopened from the cache, it shows three posts even though the dat now holds four.
        assertTrue(screens[4].contains("[戻]3/3:"));
        // After fetching, the count grows to 4 and the view stays on post 3.
        assertTrue(screens[5].contains("[戻]3/4:"));
        // not kept: the cache is as it was; then deleted
        String out = phone.run("down", "down", "select", "soft1", "3");
        // Closed without keeping, the cache still holds three posts.
        assertTrue(out.split("----\n")[4].contains("[戻]3/3:"));
        assertFalse(last(out).contains("T6"));
        // a board's thread read in the SD folder, kept in SP
        screens = phone.run("soft2", "3", BoardJobsTest.BOOKMARK.replace("b6", "t6"), "down", "select", "down", "select", "left", "select",
            "select", "soft1", "4", "soft1", "right", "down", "select", "select").split("----\n");
        assertTrue(screens[11].startsWith("【スレ内容】T6 (4)\n[戻]1/4:"));
        assertTrue(screens[15].contains("SD▼\n←"));
        assertTrue(screens[18].contains("[SP▼]\nT6 (4)\n"));
    }

    @Test
    public void closeReturnsToTheItemItWasOpenedFrom() throws Exception {
        // the 2nd bookmark; the anchors (2) and back, closed without keeping
        String out = new PhoneDriver(ServerSupport.url(), false).run("soft2", "3",
            bookmark("C1", "news", "1200000000") + bookmark("C2", "news", "1200003600"), "down", "down", "down", "select", "2", "soft1", "soft1", "2");
        // The cursor is back on C2, the bookmark the thread was opened from.
        assertTrue(last(out).contains("\nC1\n[C2]\n"));
    }

    @Test
    public void largeThreadInBlocks() throws Exception {
        // The fixed seed makes the posts the same on every run: 1000 posts of 300 random letters
        // each.
        Random random = new Random(6);
        String[] posts = new String[1000];
        for (int i = 0; i < posts.length; i++) {
            StringBuilder body = new StringBuilder();
            for (int c = 0; c < 300; c++) {
                body.append((char) ('a' + random.nextInt(26)));
            }
            posts[i] = post("", "L", body.toString());
        }
        posts[0] += "L6";
        ServerSupport.dat("news.2ch.net/t6", "1200060000", posts);
        PhoneDriver phone = new PhoneDriver(ServerSupport.url(), false);
        String[] screens = phone.run("soft2", "3", bookmark("L6", "t6", "1200060000"), "down", "down", "select", "9",
            "menu", "5", "down", "select", "50", "soft1", "soft1", "1").split("----\n");
        assertTrue(screens[7].contains("[戻]1/1000:"));
        assertTrue(screens[8].contains("[戻]1000/1000:"));
        assertTrue(screens[13].contains("取得ﾚｽ数:[最新50件]"));
        // the download settings kept: the last posts only (from the block of the 50th last)
        ServerSupport.append("news.2ch.net/t6", "1200060000", post("", "M", "new"));
        // With the latest 50 kept, the 50th-last of 1001 posts is post 952; the view starts at
        // 901, where that post's block begins.
        assertTrue(last(phone.run("down", "down", "select", "5", "1")).contains("[戻]901/1001:"));
    }
}
