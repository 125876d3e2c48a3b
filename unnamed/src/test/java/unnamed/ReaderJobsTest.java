package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.ServerSupport.bookmark;
import static unnamed.ServerSupport.post;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Reading a thread (ThreadReader): moving, lists of posts, searches, new posts, NG words and
 * the other screens.
 */
public class ReaderJobsTest {
    @BeforeClass
    public static void makeThreads() throws Exception {
        // Five posts. Post 1 links to Part2, and posts 2 to 4 anchor earlier posts, one with a
        // range.
        ServerSupport.dat("news.2ch.net/r6", "1200070000", post("", "AAAA", "最初 http://news.2ch.net/test/read.cgi/r6/1200071000/") + "読むスレ Part1",
            post("sage", "BBBB", "&gt;&gt;1 ねこ"), post("sage", "AAAA", "&gt;&gt;2 いぬ"), post("", "CCCC", "ねこ &gt;&gt;1-3"), post("sage", "BBBB", "最後"));
        // One post of 22 lines, so it needs scrolling to reach 末尾.
        ServerSupport.dat("news.2ch.net/r6", "1200071000", post("", "DDDD", "次" + " <br> 次".repeat(20) + " <br> 末尾") + "読むスレ Part2");
    }

    /** The screens of a phone that opens the thread (screen 7), then takes the keys. */
    static String[] read(String thread, String... keys) throws Exception {
        // The six fixed keys import the row, move down to it and open it. The thread is screen 7.
        String[] lines = new String[keys.length + 6];
        System.arraycopy(new String[] {"soft2", "3", bookmark("読むスレ Part1", "r6", thread), "down", "down", "select"}, 0, lines, 0, 6);
        System.arraycopy(keys, 0, lines, 6, keys.length);
        return new PhoneDriver(ServerSupport.url(), false).run(lines).split("----\n");
    }

    /** The numbers of the posts a screen shows. */
    static String numbers(String screen) {
        StringBuilder numbers = new StringBuilder();
        // Matches the post number after 戻, with or without brackets around it, up to the slash.
        Matcher m = Pattern.compile("戻\\]?\\[?(\\d+)/").matcher(screen);
        while (m.find()) {
            numbers.append(numbers.length() > 0 ? " " : "").append(m.group(1));
        }
        return numbers.toString();
    }

    /** The number of the (first) post each screen from the 7th shows, "-" for none. */
    static String shown(String[] screens) {
        StringBuilder shown = new StringBuilder();
        // Starts at 7, the first screen of the opened thread.
        for (int i = 7; i < screens.length; i++) {
            String numbers = numbers(screens[i]);
            shown.append(numbers.isEmpty() ? "-" : numbers.split(" ")[0]).append(' ');
        }
        return shown.toString().trim();
    }

    @Test
    public void moveAround() throws Exception {
        // next, previous, last, first, #3, the anchor >>2, back (link 0), the link to another thread, its long post scrolled
        String[] screens = read("1200070000", "right", "left", "9", "1", "#", "3", "down", "down", "down", "down", "select", "select",
            "1", "down", "down", "down", "down", "select", "down", "down", "down");
        assertEquals("1 2 1 5 1 1 3 3 3 3 3 2 3 1 1 1 1 1 1 1 1 -", shown(screens));
        assertTrue(screens[25].startsWith("【スレ内容】http://news.2ch.net/test/read.cgi/r6/1200071000/\n[戻]1/1:"));
        assertTrue(screens[28].contains(" 末尾"));
    }

    @Test
    public void listsAndSearches() throws Exception {
        // ID (3), anchors (2), reply tree (read menu 2); search forward, backward and all (4)
        String[] screens = read("1200070000", "3", "9", "soft1", "9", "left", "2", "soft1", "1", "menu", "2", "soft1",
            "4", "select", "ねこ", "select", "4", "down", "select", "4", "down", "down", "select");
        assertEquals("1 1 1 1 5 4 1 4 1 - 2 1 - - - 2 - - 2 - - - 2", shown(screens));
        assertEquals("1 3", numbers(screens[8]));
        // the posts' links are numbered on in a list: the last is the second post's
        assertTrue(screens[9].contains("\n [>>2] いぬ \n") && !screens[9].contains("[http"));
        assertEquals("1 2 3", numbers(screens[13]));
        assertEquals("2 3 4", numbers(screens[17]));
        assertEquals("2 3 4", numbers(screens[29]));
    }

    @Test
    public void newPostsMergedWithTheCache() throws Exception {
        // 150 posts; the first gets the title 新着.
        String[] posts = new String[150];
        for (int i = 0; i < posts.length; i++) {
            posts[i] = post("", "E" + i, "本文" + i);
        }
        posts[0] += "新着";
        ServerSupport.dat("news.2ch.net/r6", "1200072000", posts);
        PhoneDriver phone = new PhoneDriver(ServerSupport.url(), false);
        // 9 goes to the last post, so the cache holds all 150 before the new one is appended.
        phone.run("soft2", "3", bookmark("新着", "r6", "1200072000"), "down", "down", "select", "9", "soft1", "1");
        ServerSupport.append("news.2ch.net/r6", "1200072000", post("", "GGGG", "&gt;&gt;2 新"));
        // past the last post: the new one (only posts from 101 come); the first are still there
        String[] screens = phone.run("down", "down", "select", "right", "1").split("----\n");
        assertTrue(screens[4].contains("[戻]150/150:"));
        assertTrue(screens[5].contains("[戻]151/151:"));
        assertTrue(screens[6].contains("[戻]1/151:"));
    }

    /** Read from post 101 on: 102 replies to 101, the ten after it name every post from 1 on (at once). */
    @Test(timeout = 5000)
    public void repliesCountedFromALaterPost() throws Exception {
        // 112 posts. Post 102 answers 101, and posts 103 to 112 get the range 1 to 2147483647 in
        // place of 名無しさん.
        String[] posts = new String[112];
        for (int i = 0; i < posts.length; i++) {
            posts[i] = post("", "F" + i, i == 101 ? "&gt;&gt;101" : "本文" + i);
            if (i > 101) {
                // A range ending at Integer.MAX_VALUE. The 5 s timeout fails the test if such a
                // range is walked post by post.
                posts[i] = posts[i].replace("名無しさん", "&gt;&gt;1-2147483647");
            }
        }
        posts[0] += "後から";
        ServerSupport.dat("news.2ch.net/r6", "1200073000", posts);
        String screen = PhoneDriver.last(new PhoneDriver(ServerSupport.url(), false).run("soft2", "3",
            bookmark("後から", "r6", "1200073000").replace("\"1\",\"0\"", "\"101\",\"0\""), "down", "down", "select"));
        // Eleven replies: one from post 102 plus the ten ranges.
        assertTrue(screen, screen.contains("[戻]101/112(11):"));
    }

    @Test
    public void ngWords() throws Exception {
        // the ID of post 2 (6): 2 and the reply 3 hidden (the thread's lists of the read menu: ReaderRulesTest)
        String[] screens = read("1200070000", "right", "6", "down", "select", "1", "right");
        assertTrue(screens[11].contains("[戻]2/5:あぼーん\n"));
        // After the hidden posts, the seventh screen lands on post 4.
        assertEquals("4", shown(screens).split(" ")[6]);
    }

    @Test
    public void otherScreens() throws Exception {
        // AA mode (8) without wrapping, screen switching (7), information (*), the next thread search
        String[] screens = read("1200070000", "8", "8", "7", "select", "7", "down", "select", "*", "select", "menu", "3");
        // With wrapping off, the whole URL stays on one line. The second 8 turns wrapping back on.
        assertTrue(screens[8].contains(" 最初 http://news.2ch.net/test/read.cgi/r6/1200071000/ \n"));
        assertTrue(screens[9].contains(" 最初 http://news.2ch.net/test/read.cgi/\n"));
        assertTrue(screens[10].startsWith("【画面切替】\n[【ブックマーク】]\n【スレ内容】読むスレ Part1\n"));
        assertTrue(screens[11].startsWith("【ブックマーク】\n"));
        assertTrue(screens[14].startsWith("【スレ内容】読むスレ Part1\n"));
        assertTrue(screens[15].contains("】\n読むスレ Part1\nスレ速度:"));
        assertTrue(screens[18].contains("1/1ﾍﾟｰｼﾞ 2件 読むスレ\n[読むスレ Part2 (1)]\n読むスレ Part1 (5)\n"));
    }
}
