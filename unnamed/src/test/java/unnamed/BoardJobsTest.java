/*
 * Checks the phone's category, board and thread-list screens against the test server's board list
 * and a board of 25 generated threads. A class-level setup writes those threads once through
 * ServerSupport. Each test then drives the phone with scripted keys and splits everything it
 * printed on the "----" line, so a screen is checked by its index. One test edits boards.txt from
 * inside the key reader, so that a reload sees a new category. The other test imports a bookmark
 * for the board, then pages through and searches its thread list.
 */
package unnamed;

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

import org.junit.BeforeClass;
import org.junit.Test;

import phone.Phone;

/**
 * Categories, a category's boards and a board's thread list, from the server's board list.
 */
public class BoardJobsTest {
    /**
     * A board row in the program's CSV form, with a URL-encoded address; the two characters
     * backslash and n end a row in typed import text.
     */
    static final String BOOKMARK = "\"B6\",\"http%3A%2F%2Fnews.2ch.net%2Fb6%2F\",\"B6\",\"\"\\n";

    /** news.2ch.net/b6: 25 threads "Thread-i". */
    @BeforeClass
    public static void makeBoard() throws Exception {
        // Each key is the current time in seconds minus 100000 plus i*1000, so keys are distinct
        // and rise with i: i=0 gives now-100000 and i=24 gives now-76000, all in the past.
        // Twenty-five threads fill two list pages ("1/2").
        for (int i = 0; i < 25; i++) {
            ServerSupport.dat("news.2ch.net/b6", Long.toString(System.currentTimeMillis() / 1000 - 100000 + i * 1000),
                "名無しさん<><>2008/01/12(土) 10:00:00<> 本文 <>Thread-" + i);
        }
    }

    @Test
    public void categoryBoardsAndReload() throws Exception {
        PhoneDriver phone = new PhoneDriver(ServerSupport.url(), false);
        // Phone.run is called directly rather than through PhoneDriver.run, so the properties are
        // set here; an empty doja.sd means the phone has no card.
        System.setProperty("doja.scratchpad", phone.sp.getPath());
        System.setProperty("doja.sd", "");
        // the stand-in's board list gets a category while the phone runs, before 5
        BufferedReader keys = new BufferedReader(new StringReader("left\nleft\n5\nselect\nselect\ndown\nselect")) {
            // Checks each key as it is read: on "5", a category line is put in front of boards.txt
            // before the key is returned, so the reload that key triggers already sees it.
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
        // Screen 3 shows the categories before the reload, 4 after it with the new category first,
        // 5 that category's board, 6 the first page of the board and 8 a thread.
        String[] screens = bytes.toString("UTF-8").split("----\n");
        assertTrue(screens[3].contains("[ニュース]/趣味/したらば/まちBBS/\n"));
        assertTrue(screens[4].contains("[追加]/ニュース/"));
        assertTrue(screens[5].startsWith("【追加】\n[板6]\n"));
        assertTrue(screens[6].contains("【板6】\n1/2ﾍﾟｰｼﾞ 25件 \n"));
        assertTrue(screens[8].startsWith("【スレ内容】"));
    }

    @Test
    public void pagesAndSearch() throws Exception {
        // The bookmark row is imported with soft2 and 3, then the board is opened and paged with
        // right; soft2, 1 and "Thread-3" search the list, which leaves one match.
        String out = new PhoneDriver(ServerSupport.url(), false).run("soft2", "3", BOOKMARK, "left", "select", "right",
            "soft2", "1", "Thread-3");
        String[] screens = out.split("----\n");
        assertTrue(screens[6].startsWith("【B6】\n1/2ﾍﾟｰｼﾞ 25件 \n"));
        assertTrue(screens[7].contains("2/2ﾍﾟｰｼﾞ 25件 \n"));
        assertTrue(last(out).contains("1/1ﾍﾟｰｼﾞ 1件 Thread-3\n[Thread-3 (1)]\n"));
    }
}
