/*
 * Checks the rules the bookmark menu keeps by importing text with soft2 and 3 and reading it back
 * from the export screen with soft2 and 2. The rules cover the round trip of scratchpad text and
 * SD text, repeated imports of the same thread, and the files each SD folder keeps. The tests
 * reuse MenuJobsTest's row builders and key list. Each PhoneDriver keeps its folders between runs,
 * so later runs see the state that earlier runs left behind.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.MenuJobsTest.BOARD;
import static unnamed.MenuJobsTest.CONFIG;
import static unnamed.MenuJobsTest.MEDIA;
import static unnamed.MenuJobsTest.OTHER;
import static unnamed.MenuJobsTest.WEB;
import static unnamed.MenuJobsTest.keys;
import static unnamed.MenuJobsTest.thread;
import static unnamed.PhoneDriver.last;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** The rules the bookmark menu rests on: item rows, the export/import round trip, folder files. */
public class BookmarkRulesTest {
    /** The export text the phone shows after the keys. */
    private static String exported(PhoneDriver phone, String... keys) throws Exception {
        // The export screen's text lies after the title line ending "】\n" (+2 skips those two
        // characters) and before the last "\n<". Line breaks are dropped so that it compares with
        // input text whose "\\n" markers are removed.
        String screen = last(phone.run(keys));
        return screen.substring(screen.indexOf("】\n") + 2, screen.lastIndexOf("\n<")).replace("\n", "");
    }

    @Test
    public void spTextComesBackAsExported() throws Exception {
        // Scratchpad rows of every kind come back from the export in the same order.
        String text = thread("T1", "1") + BOARD + WEB + OTHER + CONFIG;
        PhoneDriver phone = new PhoneDriver();
        assertEquals(text.replace("\\n", ""), exported(phone, "soft2", "3", text, "soft2", "2"));
    }

    @Test
    public void sdTextComesBackAsExported() throws Exception {
        // SD text opens with an "SD" line and has "SDDATA" before its media rows; it is imported
        // only after TO_SD, because the scratchpad folder refuses it.
        String text = "SD\\n" + thread("T1", "1") + "SDDATA\\n" + MEDIA;
        PhoneDriver phone = new PhoneDriver();
        phone.run(keys(MenuJobsTest.TO_SD, "soft2", "3", text));
        assertEquals(text.replace("\\n", ""), exported(phone, "soft2", "2"));
    }

    @Test
    public void importTakesNewThreadsOnceFromTheStartOfTheirBlock() throws Exception {
        // The two imports of this row leave a single row, and the export shows 101 where the row
        // held 150 and 0 where it held 40, followed by "config".
        String read = thread("T1", "1").replace("\"1\",\"0\",\"0\"", "\"150\",\"40\",\"0\"");
        PhoneDriver phone = new PhoneDriver();
        phone.run("soft2", "3", read, "soft2", "3", read);
        assertEquals(thread("T1", "1").replace("\"1\",\"0\",\"0\"", "\"101\",\"0\",\"0\"").replace("\\n", "") + "config",
            exported(phone, "soft2", "2"));
    }

    @Test
    public void eachFolderKeepsItsOwnFiles() throws Exception {
        PhoneDriver phone = new PhoneDriver();
        phone.run("menu", "4");
        // Menu item 4 first makes the SD files; then the folder chooser is opened and four downs
        // pick folder SD3.
        assertTrue(last(phone.run("down", "select", "down", "down", "down", "down", "select")).contains("SD3▼]\n←"));
        // Importing into SD3 writes the bookmark and media index with suffix ".3", and writes
        // 3.jar and the media file m1.0 (m1 is MEDIA's third field) with the text "import".
        phone.run("soft2", "3", "SD\\n" + thread("T3", "3") + "SDDATA\\n" + MEDIA);
        assertTrue(phone.sdFile("BOOKMARK.3").startsWith("\"T3\""));
        assertTrue(phone.sdFile("MEDIAIDX.3").startsWith("\"0\""));
        assertEquals("import", phone.sdFile("3.jar"));
        assertEquals("import", phone.sdFile("m1.0"));
        // A BOOKMARK file is written straight to the card with real line breaks. Then the
        // scratchpad folder is chosen again and T0 is imported there; no BOOKMARK.SP appears, yet
        // T0 is listed after a restart.
        Files.write(new File(phone.sd, "BOOKMARK").toPath(), thread("T9", "9").replace("\\n", "\n").getBytes());
        phone.run("down", "select", "select", "soft2", "3", thread("T0", "0"));
        assertNull(phone.sdFile("BOOKMARK.SP"));
        assertTrue(last(phone.run()).contains("SP▼\nT0\n"));
        // This export holds only the two SD markers and no rows.
        assertEquals("SDSDDATA", exported(phone, "right", "right", "soft2", "2"));
    }
}
