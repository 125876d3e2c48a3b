/*
 * Checks replying to a thread. Without login info, the reply choices print browser URLs for
 * write.jsp and writeo.jsp with the server, board, thread key and program name. With login info
 * entered through menu item 8, the reply is posted by the program itself and appended to the
 * thread's dat file. Both tests open threads with WebJobsTest's open keys.
 */
package unnamed;

import static org.junit.Assert.assertTrue;
import static unnamed.WebJobsTest.THREAD;
import static unnamed.WebJobsTest.open;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** Posting: the reply forms in the phone's browser, and in the program with login info. */
public class PostJobsTest {
    @Test
    public void replyChoicesOpenTheFormsWithThreadAndQuotedNumber() throws Exception {
        String server = ServerSupport.url();
        String out = new PhoneDriver(server, true).run(open(THREAD, "right", "0", "1"));
        // The m parameter is the URL-encoded ">>2" with two line breaks, and "(ended)" follows, so
        // the run ends once the browser opens.
        assertTrue(out, out.endsWith("(browser) " + server
            + "write.jsp?s=news.2ch.net&b=news&k=1200000000&jam=w2ch_client&m=%3E%3E2%0A%0A\n----\n(ended)\n"));
        out = new PhoneDriver(server, true).run(open(THREAD, "0", "4"));
        assertTrue(out, out.contains("(browser) " + server + "writeo.jsp?s=news.2ch.net&b=news&k=1200000000&jam=w2ch_client\n"));
    }

    @Test
    public void withLoginInfoTheReplyIsPostedInTheProgram() throws Exception {
        PhoneDriver phone = new PhoneDriver(ServerSupport.url(), true);
        ServerSupport.dat("127.0.0.1/news", "1200030000", "名無しさん<><>2008/01/11(金) 07:20:00 ID:Mn0pQr12<> 自前の板 <>自前スレ");
        File dat = ServerSupport.file("127.0.0.1/news/dat/1200030000.dat");
        String url = "http://127.0.0.1:" + ServerSupport.bbsPort() + "/news/dat/1200030000.dat";
        // Menu item 8 takes "owner" as login info; then the thread is opened, post 1 is replied to
        // and "書けた" is typed and sent.
        String out = phone.run(MenuJobsTest.keys(new String[] {"menu", "8", "select", "owner", "soft1"},
            open(url, "0", "1", "select", "書けた", "down", "select", "select")));
        assertTrue(out, out.contains("\n【書込】>>1\n"));
        assertTrue(out, out.contains("[W2Ch] 【書きこみました。】"));
        // The dat file is read as MS932 to check that the new post's text is its last line.
        String last = new String(Files.readAllBytes(dat.toPath()), "MS932");
        assertTrue(last, last.endsWith("<> 書けた <>\n"));
    }
}
