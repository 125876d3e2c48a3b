/*
 * Checks each job of the bookmark menu through the phone: switching tabs, choosing and naming
 * folders, renaming, moving rows, importing text, the SD file jobs of menu items 4 to 7, and
 * refusals. A fresh PhoneDriver with an SD card and an unreachable server is made before each
 * test. Its folders outlive a run, so a run with no keys acts as a restart that shows what was
 * saved. The row constants and the thread and keys helpers are shared with BookmarkRulesTest and
 * PostJobsTest.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.PhoneDriver.last;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;

/** The jobs of the bookmark menu (MenuPage), each run from the phone. */
public class MenuJobsTest {
    /**
     * A board row has four fields and a web row two; each ends with the literal backslash-n that
     * separates import rows.
     */
    static final String BOARD = "\"News\",\"http%3A%2F%2Fb%2Fnews%2F\",\"news\",\"\"\\n";
    static final String WEB = "\"Ex\",\"http%3A%2F%2Fw%2F\"\\n";
    /**
     * A row whose third field is URL-encoded; after import it is listed under a tab of its own
     * (checked below).
     */
    static final String OTHER = "\"Oth\",\"http%3A%2F%2Fo%2F\",\"%82%BB%82%CC%91%BC\"\\n";
    /**
     * A "config" line, then a row of two fields.
     */
    static final String CONFIG = "config\\n\"ng0\",\"bad\"\\n";
    /**
     * MEDIA's third field, m1, names the media file written to the card (m1.0).
     */
    static final String MEDIA = "\"0\",\"http%3A%2F%2Fi%2Fa.jpg\",\"m1\",\"Pic\",\"1\"\\n";
    /** Keys to the SD folder "" (SD) from the thread tab's start. */
    static final String[] TO_SD = {"down", "select", "down", "select"};

    PhoneDriver phone;

    @Before
    public void setUp() throws Exception {
        phone = new PhoneDriver();
    }

    /** A thread row as the program writes it (URL-encoded fields). */
    static String thread(String title, String key) {
        // Sixteen fields, where key appears both in the URL and as the third field. The fourth to
        // sixth fields, "1","0","0", are what other tests replace to change a row's counts.
        return "\"" + title + "\",\"http%3A%2F%2Fa%2F" + key + "%2F\",\"" + key
            + "\",\"1\",\"0\",\"0\",\"1001\",\"0\",\"\",\"0\",\"0\",\"\",\"\",\"\",\"\",\"\"\\n";
    }

    /**
     * Joins two key lists in order: keys(TO_SD, "soft2") gives five keys.
     */
    static String[] keys(String[] first, String... more) {
        String[] all = new String[first.length + more.length];
        System.arraycopy(first, 0, all, 0, first.length);
        System.arraycopy(more, 0, all, first.length, more.length);
        return all;
    }

    @Test
    public void tabsSwitchWithLeftAndRightSdOnlyWithACard() throws Exception {
        // The driver with no card also has an unreachable server; its tab bar ends at web, without
        // SD.
        assertTrue(last(phone.run("right")).contains("ｶﾃ 板 ｽﾚ [web] SD"));
        assertTrue(last(phone.run("left", "left", "left")).contains("ｶﾃ 板 ｽﾚ web [SD"));
        String noCard = last(new PhoneDriver("http://127.0.0.1:9/w2ch/", false).run("left", "left", "left"));
        assertTrue(noCard, noCard.contains("ｶﾃ 板 ｽﾚ [web]\n"));
    }

    @Test
    public void folderIsChosenAndNamedAndKept() throws Exception {
        // The third run, with no keys, still shows "Mine", so the folder name was saved.
        assertTrue(last(phone.run(TO_SD)).contains("フォルダ:変更[SD▼]"));
        assertTrue(last(phone.run("select", "Mine")).contains("[変更]Mine▼"));
        assertTrue(last(phone.run()).contains("[変更]Mine▼"));
    }

    @Test
    public void renameKeepsTheSuffixAndIsSaved() throws Exception {
        // The title "Th(5)" is renamed "New" and shows as "New(5)" after a restart, so the
        // bracketed suffix is kept.
        phone.run("soft2", "3", thread("Th(5)", "1"), "down", "down", "5", "New");
        assertTrue(last(phone.run()).contains("\nNew(5)\n"));
    }

    @Test
    public void moveModeSavesTheNewOrder() throws Exception {
        // soft2 and 8 start move mode, down moves T1 below T2 and soft1 ends it; a restart shows
        // the new order.
        String out = phone.run("soft2", "3", thread("T1", "1") + thread("T2", "2"), "down", "down", "soft2", "8", "down", "soft1");
        assertTrue(out.contains("↑↓で移動") && out.contains("SP▼\nT2\n[T1]"));
        assertTrue(last(phone.run()).contains("\nT2\nT1\n"));
    }

    @Test
    public void importOfSpTextFillsTheLists() throws Exception {
        phone.run("soft2", "3", thread("T1", "1") + BOARD + WEB + OTHER + CONFIG);
        assertTrue(last(phone.run()).contains("\nT1\n"));
        assertTrue(last(phone.run("left")).contains("[News]"));
        assertTrue(last(phone.run("right")).contains("[Ex]"));
        assertTrue(last(phone.run("left", "left")).contains("[その他]"));
    }

    @Test
    public void emptyImportChangesNothing() throws Exception {
        // Importing nothing brings no "[W2Ch]" message and leaves the bookmark screen shown.
        String out = phone.run("soft2", "3", "");
        assertFalse(out, out.contains("[W2Ch]"));
        assertTrue(last(out).contains("【ブックマーク】"));
    }

    @Test
    public void importIntoTheWrongFolderIsRefused() throws Exception {
        // SD text typed into the scratchpad folder is refused, and so is plain text in an SD
        // folder; T2 is not listed afterwards.
        assertTrue(phone.run("soft2", "3", "SD\\n" + thread("T1", "1")).contains("SDフォルダを選択してください"));
        String out = phone.run(keys(TO_SD, "soft2", "3", thread("T2", "2"), "select"));
        assertTrue(out.contains("SPフォルダを選択してください"));
        assertFalse(last(out).contains("T2"));
    }

    @Test
    public void menu2Item4MakesTheSdImportFiles() throws Exception {
        // A BOOKMARK already on the card is left as it was, while each other file gets only a
        // CRLF.
        Files.write(new File(phone.sd, "BOOKMARK").toPath(), "kept\n".getBytes());
        phone.run("menu", "4");
        assertEquals("http://127.0.0.1:9/w2ch/", phone.sdFile("server.inf"));
        assertEquals("kept\n", phone.sdFile("BOOKMARK"));
        for (String name : new String[] {"BOOKMARK.5", "MEDIAIDX", "MEDIAIDX.SP", "MEDIAIDX.5", "otherbd", "config", "BOARDBM", "WEBBM"}) {
            assertEquals(name, "\r\n", phone.sdFile(name));
        }
        // The import slots run from __imp000 to __imp099, one hundred in all, and each holds
        // "import".
        assertEquals("import", phone.sdFile("__imp000"));
        assertEquals("import", phone.sdFile("__imp099"));
        assertNull(phone.sdFile("__imp100"));
    }

    @Test
    public void menu2Items5And6TakeTheSettingsToSdAndBack() throws Exception {
        // Menu item 5 copies the settings to the card. Deleting every scratchpad file then removes
        // them from the phone, and menu item 6 brings them back from the card.
        phone.run("soft2", "3", BOARD + WEB + OTHER + CONFIG, "menu", "5");
        for (File file : phone.sp.listFiles()) {
            file.delete();
        }
        assertFalse(last(phone.run("left")).contains("News"));
        assertTrue(last(phone.run("left", "menu", "6")).contains("[News]"));
        String export = last(phone.run("soft2", "2"));
        assertTrue(export, export.contains("\"Ex\"") && export.contains("\"Oth\"") && export.contains("config\n\"ng0\",\"bad\""));
    }

    @Test
    public void menu2Item7TakesTheFilledSlotsAsMedia() throws Exception {
        phone.run("menu", "4");
        // Slot 3 gets three bytes, so it is the only slot that differs from "import".
        Files.write(new File(phone.sd, "__imp003").toPath(), new byte[] {(byte) 0xff, (byte) 0xd8, 1});
        // Menu item 7 lists the filled slot as a media entry in the scratchpad folder, resets the
        // slot to "import", and adds an index row; the row's third field names the new ".0" file,
        // which holds the slot's three bytes.
        assertTrue(last(phone.run("left", "left", "left", "menu", "7")).contains("SP▼\n__imp003\n←"));
        assertEquals("import", phone.sdFile("__imp003"));
        String[] row = ralvato.Csv.parse(phone.sdFile("MEDIAIDX.SP").getBytes())[0];
        assertEquals("0", row[0]);
        assertEquals(3, new File(phone.sd, row[2] + ".0").length());
    }
}
