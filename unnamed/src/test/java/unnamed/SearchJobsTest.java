/*
 * Runs the 2ch, Google and YouTube searches on one phone in a single run, then checks each result
 * page and the search history.
 */
package unnamed;

import static org.junit.Assert.assertTrue;
import static unnamed.PhoneDriver.last;

import org.junit.Test;

/** The searches of MENU2 through SearchInputPage and the search history. */
public class SearchJobsTest {
    @Test
    public void searchesFind2chGoogleAndYoutubeAndKeepTheWords() throws Exception {
        PhoneDriver phone = new PhoneDriver(ServerSupport.url(), true);
        String out = phone.run("menu", "1", "select", "テスト", "select", "soft1",
            "menu", "2", "down", "down", "down", "down", "select", "select", "soft1",
            "menu", "3", "select", "W2Ch", "select");
        // All three result pages are found in the combined output of the one run.
        assertTrue(out, out.contains("\n【2ch検索: テスト-1スレ中 1～1スレ目】\n・<[テストスレッド]>(5)<ニュース速報>\n"));
        assertTrue(out, out.contains("\n【テスト - Google 検索】\n<[テストスレッド]>\n"));
        assertTrue(out, last(out).contains("\n【W2Ch - YouTube】\n<[【FOMA90x】W2Ch Part1]>\n"));
        // The history shows the newest word first, so W2Ch is listed above テスト.
        out = last(phone.run("menu", "2"));
        assertTrue(out, out.contains("\n履歴:\nW2Ch\nテスト\n"));
    }
}
