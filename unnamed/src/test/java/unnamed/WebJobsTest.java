/*
 * Checks typed URLs, the service menu of a post's link, the read menu and the export against the
 * shared server, with a fresh PhoneDriver for each test. The open helper builds the keys that
 * import a thread as a bookmark and open it. Other test classes reuse open and THREAD.
 */
package unnamed;

import static org.junit.Assert.assertTrue;
import static unnamed.PhoneDriver.last;

import org.junit.Before;
import org.junit.Test;

/** Pages, images and the phone's browser, and the export through exp and back. */
public class WebJobsTest {
    static final String THREAD = "http://news.2ch.net/news/dat/1200000000.dat";
    /** From the reader's first post to its URL http://www.example.com/. */
    static final String[] TO_URL = {"down", "down", "down", "down", "select"};

    PhoneDriver phone;
    String server;

    @Before
    public void setUp() throws Exception {
        server = ServerSupport.url();
        phone = new PhoneDriver(server, true);
    }

    /** The keys that import the thread as a bookmark and open it, then the others. */
    static String[] open(String url, String... more) {
        // The key is the file name without its extension, so .../dat/1200000000.dat gives
        // 1200000000.
        String key = url.substring(url.lastIndexOf('/') + 1, url.lastIndexOf('.'));
        // The typed import line is "T",url,key,"1","0" followed by a literal backslash-n, so every
        // thread opened this way is titled T.
        return MenuJobsTest.keys(new String[] {"soft2", "3", "\"T\",\"" + url + "\",\"" + key + "\",\"1\",\"0\"\\n", "down",
            "down", "select"}, more);
    }

    @Test
    public void typedUrlOpensAsTextItsImageFitsAndZoomsInFourParts() throws Exception {
        String out = phone.run("#", "http://www.example.com/", "down", "select");
        assertTrue(out, out.contains("\n【W2Chのテストページ】\nようこそ\n中継サーバで読むためのページです。\n<資料(PDF)>\n<[画像]>"));
        assertTrue(last(out).startsWith("----\n【画像】http://www.example.com/cat.jpg\n(image 80x60)\n"));
        out = last(phone.run("#", "http://www.example.com/cat.jpg", "1", "down"));
        // Key 1 then down shows the image's third of four parts, still at 80x60.
        assertTrue(out, out.startsWith("----\n【3/4】http://www.example.com/cat.jpg\n(image 80x60)\n"));
    }

    @Test
    public void serviceMenuOpensTheUrlInTheProgramOrThePhoneBrowser() throws Exception {
        assertTrue(last(phone.run(open(THREAD, MenuJobsTest.keys(TO_URL, "1")))).contains("\nようこそ\n"));
        // Key 2 hands the URL straight to the phone browser, after which the program ends. Key 3
        // sends it through the server's return.jsp, with the URL percent-encoded.
        String out = phone.run(open(THREAD, MenuJobsTest.keys(TO_URL, "2")));
        assertTrue(out, out.endsWith("(browser) http://www.example.com/\n----\n(ended)\n"));
        out = phone.run(open(THREAD, MenuJobsTest.keys(TO_URL, "3")));
        assertTrue(out, out.contains("(browser) " + server + "return.jsp?u=http%3A%2F%2Fwww.example.com%2F&jam=w2ch_client\n"));
    }

    @Test
    public void readMenuShowsRecommendationsAndRelatedKeywords() throws Exception {
        String out = last(phone.run(open(THREAD, "menu", "1", "select")));
        assertTrue(out, out.startsWith("----\n【スレ内容】http://news.2ch.net/test/read.cgi/news/1200003600/l50\n"));
        out = last(phone.run(open(THREAD, "menu", "4")));
        assertTrue(out, out.startsWith("----\n【関連キーワード】\n【関連キーワード】\n<[テストスレッド]>\n"));
    }

    @Test
    public void exportIsUploadedAndImportedByItsUrl() throws Exception {
        String out = phone.run(open(THREAD, "soft1", "2", "soft2", "2", "soft2", "1", "select"));
        // The export URL carries a session id and runs up to the next space. It is typed into a
        // second phone's import, which then lists T in SP.
        int url = out.indexOf(server + "expdat;jsessionid=");
        assertTrue(out, out.contains("----\n[W2Ch] ID:") && url > 0);
        PhoneDriver other = new PhoneDriver(server, true);
        out = last(other.run("soft2", "3", out.substring(url, out.indexOf(' ', url))));
        assertTrue(out, out.contains("SP▼\nT\n"));
    }
}
