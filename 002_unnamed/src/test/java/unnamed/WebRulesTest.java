package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.WebJobsTest.THREAD;
import static unnamed.WebJobsTest.open;

import org.junit.Test;

/** The rules the web, post and settings jobs rest on, and their error paths. */
public class WebRulesTest {
    @Test
    public void htmlAnchorsBecomeLinksBrNewLinesOtherTagsAreDropped() {
        assertEquals("\n■ x\n\u00010000http://a/t\u0010T 1\u0002\n\n\u00010001http://b/\u0010B\u0002 <c",
            TextScreen.fromHtml("<hr>\n■ x\n<a href=\"http://a/t\">T 1</a><BR>\n<a href=\"http://b/\" x=1>B</a><hr> <c"));
    }

    @Test
    public void colourLinksNeedEightColoursElseTheDefaultsStay() {
        String eight = "color,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,";
        Utils.setColors(eight);
        assertEquals(0x070809, Utils.getColor(0));
        assertEquals(0x010203, Utils.getColor(2));
        for (String bad : new String[] {eight.substring(0, eight.length() - 3), eight + "25", eight.replace("9", "x"), "co" + eight, ""}) {
            Utils.setColors(eight);
            Utils.setColors(bad);
            assertEquals(bad, 0xffffff, Utils.getColor(2));
            assertEquals(bad, 0x000000, Utils.getColor(0));
        }
    }

    @Test
    public void failuresOfTheServerAreShownAndNothingIsPosted() throws Exception {
        PhoneDriver phone = new PhoneDriver(ServerSupport.url(), true);
        String none = "http://www.example.com/none.html";
        String out = phone.run("#", none, "select", "soft1", "soft2", "3", none, "select");
        assertTrue(out, out.contains("[W2Ch] ページを取得できません(404)\n" + none + " (OK"));
        assertTrue(out, out.contains("[W2Ch] ｲﾝﾎﾟｰﾄできません(404) (OK"));
        long size = ServerSupport.file("news.2ch.net/news/dat/1200000000.dat").length();
        out = phone.run(MenuJobsTest.keys(new String[] {"menu", "8", "select", "guest", "soft1"},
            open(THREAD, "0", "2", "select", "x", "down", "select", "select")));
        assertTrue(out, out.contains("[W2Ch] 書き込み権限がありません。 (OK: select)\n----\n【書込】\n"));
        assertEquals(size, ServerSupport.file("news.2ch.net/news/dat/1200000000.dat").length());
    }
}
