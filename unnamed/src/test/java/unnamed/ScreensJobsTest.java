/*
 * Drives a fresh PhoneDriver, made before each test against the shared server, through key
 * sequences and checks the last screens, the SD files or the program's colours. The tests move and
 * delete folder items, list a registered board, open a saved image's parts, hide posts with an NG
 * word set in the settings, and set the colours from a post, read back through Utils.getColor.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.MenuJobsTest.TO_SD;
import static unnamed.MenuJobsTest.keys;
import static unnamed.MenuJobsTest.thread;
import static unnamed.PhoneDriver.last;
import static unnamed.WebJobsTest.open;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/** Items, boards, media, settings and colours. */
public class ScreensJobsTest {
    static final String CAT = "http://www.example.com/cat.jpg";

    PhoneDriver phone;

    @Before
    public void setUp() throws Exception {
        // url() starts the servers if they are not running yet and gives their base URL.
        phone = new PhoneDriver(ServerSupport.url(), true);
    }

    @Test
    public void itemsAreMovedToAnotherFolderAndDeleted() throws Exception {
        String out = last(phone.run("soft2", "3", thread("T1", "1") + thread("T2", "2"), "soft2", "4", "select", "up", "select",
            "down", "select", "soft2", "2", "down", "select", "soft2", "1", "soft1"));
        // After the move and the delete, the SP folder shows no item below its header.
        assertTrue(out, out.contains("SP▼\n←"));
        assertTrue(last(phone.run(TO_SD)).contains("SD▼]\nT1\n"));
        // The SD folder's BOOKMARK file begins with the quoted title of the moved item.
        assertTrue(phone.sdFile("BOOKMARK").startsWith("\"T1\""));
    }

    @Test
    public void registeredBbsIsKeptAsOtherBoardAndListedWithTheBoards() throws Exception {
        phone.run("left", "left", "soft2", "8", "select", "Mine", "select", "http://example.net/bbs/", "select");
        String out = last(phone.run("left", "left", "soft2", "6"));
        assertTrue(out, out.startsWith("----\n【板一覧】\n【ニュース】\n[ニュース速報]\n") && out.contains("\n【その他】\nMine\n"));
        assertTrue(last(phone.run("left", "left", "soft2", "6", "select")).startsWith("----\n【ニュース速報】\n"));
    }

    @Test
    public void savedImageAndPartsOpenFromTheMediaTab() throws Exception {
        phone.run("#", CAT, "2", "select", "1", "1", "select");
        // The saved parts share a path that differs only in its last character. The one ending in
        // .3 is found and cut by one character, so parts 0 and 3 can be read, and their differing
        // bytes show they are not copies.
        String parts = phone.sd.listFiles((dir, name) -> name.endsWith(".3"))[0].getPath();
        parts = parts.substring(0, parts.length() - 1);
        assertFalse(Arrays.equals(Files.readAllBytes(Paths.get(parts + "0")), Files.readAllBytes(Paths.get(parts + "3"))));
        String out = last(phone.run("right", "right", "down", "down", "select"));
        assertTrue(out, out.startsWith("----\n【画像】" + CAT + "\n(image 80x60)\n"));
        out = last(phone.run("right", "right", "down", "down", "down", "select", "right"));
        assertTrue(out, out.startsWith("----\n【2/4】" + CAT + "\n(image 80x60)\n"));
    }

    @Test
    public void ngWordsOfTheSettingsHidePostsAndTheirReplies() throws Exception {
        String shown = last(phone.run(open("http://news.2ch.net/news/dat/1200003600.dat", "9")));
        assertTrue(shown, shown.contains(" >>2 雪が降った"));
        // Adds 寒い as an NG word through the settings menu, after which post 3, which quotes >>2,
        // is shown as あぼーん.
        phone.run("menu", "8", "down", "down", "down", "down", "down", "select", "寒い");
        String out = last(phone.run(open("http://news.2ch.net/news/dat/1200003600.dat", "9")));
        assertTrue(out, out.contains("3/3:あぼーん"));
    }

    @Test
    public void colourLinkBecomesTheProgramsColours() throws Exception {
        // Worked example: the third and fourth triples, 10,20,30 and 40,50,60, become colours 0
        // and 1 (0x0a141e and 0x28323c). The first, 200,200,200, becomes colour 2, and the eighth,
        // 250,240,230, becomes colour 3.
        ServerSupport.dat("news.2ch.net/news", "1200040000", "名無しさん<><>2008/01/11(金) 12:00:00 ID:Col00001<> color <br> "
            + "200,200,200 <br> 150,150,150 <br> 10,20,30 <br> 40,50,60 <br> 70,80,90 <br> 0,0,0 <br> 0,0,0 <br> 250,240,230 <br> 色 <>配色");
        phone.run(open("http://news.2ch.net/news/dat/1200040000.dat", "down", "down", "down", "select", "select"));
        phone.run();
        assertEquals(0x0a141e, Utils.getColor(0));
        assertEquals(0x28323c, Utils.getColor(1));
        assertEquals(0xc8c8c8, Utils.getColor(2));
        assertEquals(0xfaf0e6, Utils.getColor(3));
    }
}
