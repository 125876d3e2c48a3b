package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.PhoneDriver.last;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import phone.Phone;

/**
 * Categories, a category's boards and a board's thread list, from the server's board list.
 */
public class BoardJobsTest {
    static final String BOOKMARK = "\"B6\",\"http%3A%2F%2Fnews.2ch.net%2Fb6%2F\",\"B6\",\"\"\\n";

    /**
     * news.2ch.net/b6: 25 threads "Thread-i" (keys from a day ago, the oldest last written), " apple"
     * on every fifth, Thread-7 4 posts, "banana" in Thread-3.
     */
    @BeforeClass
    public static void makeBoard() throws Exception {
        for (int i = 0; i < 25; i++) {
            String[] posts = new String[i == 7 ? 4 : 1];
            Arrays.fill(posts, "名無しさん<><>2008/01/12(土) 10:00:00<> " + (i == 3 ? "banana" : "本文") + " <>");
            posts[0] += "Thread-" + i + (i % 5 == 0 ? " apple" : "");
            String key = Long.toString(System.currentTimeMillis() / 1000 - 100000 + i * 1000);
            ServerSupport.dat("news.2ch.net/b6", key, posts);
            ServerSupport.file("news.2ch.net/b6/dat/" + key + ".dat").setLastModified(System.currentTimeMillis() - 3600 * 1000 - i * 1000);
        }
    }

    @Test
    public void categoryBoardsAndReload() throws Exception {
        PhoneDriver phone = new PhoneDriver(ServerSupport.url(), false);
        System.setProperty("doja.scratchpad", phone.sp.getPath());
        System.setProperty("doja.sd", "");
        // the stand-in's board list gets a category while the phone runs, before 5
        BufferedReader keys = new BufferedReader(new StringReader("left\nleft\n5\nselect\nselect\ndown\nselect")) {
            public String readLine() throws IOException {
                String line = super.readLine();
                if ("5".equals(line)) {
                    Path boards = ServerSupport.file("boards.txt").toPath();
                    Files.write(boards, ("追加<>板6<>http://news.2ch.net/b6/\n" + Files.readString(boards)).getBytes(StandardCharsets.UTF_8));
                }
                return line;
            }
        };
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Phone.run(new String[] {ServerSupport.url(), "w2ch_client"}, keys, new PrintStream(bytes, true, "UTF-8"));
        String[] screens = bytes.toString("UTF-8").split("----\n");
        assertTrue(screens[3].contains("[ニュース]/趣味/したらば/まちBBS/\n"));
        assertTrue(screens[4].contains("[追加]/ニュース/"));
        assertTrue(screens[5].startsWith("【追加】\n[板6]\n"));
        assertTrue(screens[6].contains("【板6】\n1/2ﾍﾟｰｼﾞ 25件 \n"));
        assertTrue(screens[8].startsWith("【スレ内容】"));
    }

    @Test
    public void pagesSortAndSearch() throws Exception {
        String out = new PhoneDriver(ServerSupport.url(), false).run("soft2", "3", BOOKMARK, "left", "select", "right",
            "soft2", "2", "soft2", "3", "soft2", "1", "apple !Thread-1", "soft2", "1", "Thread-3", "select", "soft1", "2",
            "soft2", "1", ":banana");
        String[] screens = out.split("----\n");
        assertTrue(screens[6].startsWith("【B6】\n1/2ﾍﾟｰｼﾞ 25件 \n"));
        assertTrue(screens[7].contains("2/2ﾍﾟｰｼﾞ 25件 \n"));
        assertTrue(screens[9].contains("25件 \n[Thread-7 (4)]\n"));
        assertTrue(screens[11].contains("25件 \n[Thread-24 (1)]\n"));
        assertTrue(screens[14].startsWith("【B6】\n1/1ﾍﾟｰｼﾞ 3件 apple !Thread-1\n[Thread-"));
        assertFalse(screens[14].contains("Thread-10 "));
        assertTrue(screens[18].startsWith("【スレ内容】Thread-3 (1)\n"));
        assertTrue(last(out).contains("1/1ﾍﾟｰｼﾞ 1件 :banana\n[Thread-3 (1)]\n"));
    }
}
