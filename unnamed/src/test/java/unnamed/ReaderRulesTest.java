package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.ServerSupport.post;

import org.junit.Test;

/**
 * What the reader counts (replies, posts of an ID) and hides (NG words).
 */
public class ReaderRulesTest {
    @Test
    public void replyAndIdCounts() throws Exception {
        // replies: each anchor once, ranges, "a,b"; not to itself or later posts; IDs but ??? counted
        ServerSupport.dat("news.2ch.net/r6", "1200090000", post("", "X1", "一") + "数", post("", "X2", "&gt;&gt;1 &gt;&gt;1"),
            post("", "X1", "&gt;&gt;1-2"), post("", "???", "&gt;&gt;4 &gt;&gt;5"), post("", "???", "&gt;&gt;2,3"));
        // Four rights step through posts 1 to 5, screens 7 to 11.
        String[] screens = ReaderJobsTest.read("1200090000", "right", "right", "right", "right");
        assertTrue(screens[7].contains("[戻]1/5(3):名無しさん[]\n2008/01/11(金) 06:20:00 ID:X1(2)\n"));
        assertTrue(screens[8].contains("[戻]2/5(2):名無しさん[]\n2008/01/11(金) 06:20:00 ID:X2\n"));
        assertTrue(screens[9].contains("[戻]3/5(1):名無しさん[]\n2008/01/11(金) 06:20:00 ID:X1(2)\n"));
        assertTrue(screens[10].contains("[戻]4/5:名無しさん[]\n2008/01/11(金) 06:20:00 ID:???\n"));
        assertTrue(screens[11].contains("[戻]5/5:"));
    }

    @Test
    public void ngWordFilters() throws Exception {
        // "age" in the mails: posts not "sage" (1) and replies to hidden posts (2); names, IDs, bodies
        ServerSupport.dat("news.2ch.net/r6", "1200091000", post("", "N1", "一") + "NG", post("sage", "N2", "&gt;&gt;1"),
            "コテ<>sage<>2008/01/11(金) 06:20:00 ID:N3<> 三 <>", post("sage", "N4", "NGワード入り"), post("sage", "N5", "五"), post("sage", "N6", "六"));
        // Adds NG entries in order: name コテ, ID N5, mail age, body NGワード. Then it steps right from
        // post 1.
        String[] screens = ReaderJobsTest.read("1200091000", "menu", "6", "select", "コテ", "down", "select", "N5", "down", "select", "age",
            "down", "select", "NGワード", "soft1", "right");
        assertTrue(screens[screens.length - 2].contains("[戻]1/6:あぼーん\n"));
        // Posts 2 to 5 are all hidden, so right lands on post 6.
        assertEquals("6", ReaderJobsTest.numbers(screens[screens.length - 1]));
    }
}
