/*
 * Checks that server errors reach the screen as messages and that a denied post leaves the
 * thread's dat unchanged.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.WebJobsTest.THREAD;
import static unnamed.WebJobsTest.open;

import org.junit.Test;

/** The rules the web, post and settings jobs rest on, and their error paths. */
public class WebRulesTest {
    @Test
    public void failuresOfTheServerAreShownAndNothingIsPosted() throws Exception {
        PhoneDriver phone = new PhoneDriver(ServerSupport.url(), true);
        // The server has no page at this URL, so both the page fetch and the import report 404.
        String none = "http://www.example.com/none.html";
        String out = phone.run("#", none, "select", "soft1", "soft2", "3", none, "select");
        assertTrue(out, out.contains("[W2Ch] ページを取得できません(404)\n" + none + " (OK"));
        assertTrue(out, out.contains("[W2Ch] ｲﾝﾎﾟｰﾄできません(404) (OK"));
        // The dat's length is taken before the post attempt and compared after it, to show nothing
        // was written.
        long size = ServerSupport.file("news.2ch.net/news/dat/1200000000.dat").length();
        // Types guest in the settings, then opens THREAD and tries to post x.
        out = phone.run(MenuJobsTest.keys(new String[] {"menu", "8", "select", "guest", "soft1"},
            open(THREAD, "0", "2", "select", "x", "down", "select", "select")));
        assertTrue(out, out.contains("[W2Ch] 書き込み権限がありません。 (OK: select)\n----\n【書込】\n"));
        assertEquals(size, ServerSupport.file("news.2ch.net/news/dat/1200000000.dat").length());
    }
}
