/*
 * Covers three things against the shared server: a user who is not the owner is refused a post,
 * cookies are stored through the JVM's default CookieHandler, and exported text survives an
 * export, download and import round trip.
 */
package ralvato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.CookieHandler;
import java.net.URI;
import java.net.http.HttpResponse;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * WriteServlet(書きこみ)とExportServlet、ExportDataServlet、ImportServletのテストです.
 */
public class WriteExportTest extends ServerTestSupport {

	private static final Charset SJIS = Charset.forName("windows-31j");

	/**
	 * オーナーでなければ書きこみません(オーナーの書きこみはPagesTest.postFromWriteForm).
	 */
	@Test
	public void refusedForOthers() throws Exception {
		File dat = new File(data, "news.2ch.net/news/dat/1200003600.dat");
		// Comparing the dat's length before and after shows that nothing was appended.
		long size = dat.length();
		String form = "server=127.0.0.1:" + bbsPort + "&bbs=news&key=1200003600&name=&mail=sage&content=abc&utn=guest";
		HttpResponse<byte[]> res = send("write", form.getBytes(SJIS), DOCOMO);
		assertEquals(200, res.statusCode());
		assertTrue(text(res).startsWith("書き込み権限がありません。"));
		assertEquals(size, dat.length());
	}

	/**
	 * 掲示板のcookieはexpiresを除いて受け取り、その後のpathは保ちます.
	 */
	@Test
	public void cookieKeepsPathAfterExpires() throws Exception {
		// Uses the JVM-wide default handler. If none is installed, this is null and the next call
		// throws NullPointerException.
		CookieHandler cookies = CookieHandler.getDefault();
		cookies.put(URI.create("http://c.2ch.net/test/bbs.cgi"),
				Map.of("Set-Cookie", List.of("PON=w2ch; expires=Fri, 01-Jan-2038 00:00:00 GMT; path=/; domain=.2ch.net")));
		// Only name=value comes back. The cookie was stored for path "/", so it matches the site
		// root.
		assertEquals(List.of("PON=w2ch"), cookies.get(URI.create("http://c.2ch.net/"), Map.of()).get("Cookie"));
	}

	@Test
	public void exportThenImport() throws Exception {
		String exported = "SD\nhttp://news.2ch.net/news/,ニュース速報\n";
		HttpResponse<byte[]> res = send("exp", exported.getBytes(SJIS), DOCOMO);
		assertEquals(200, res.statusCode());
		// The exp reply body is the session id that holds the exported text.
		String session = new String(res.body(), SJIS);

		assertEquals(exported, text(get("expdat;jsessionid=" + session)));

		// imp is given the expdat URL of that session and must answer with the same text.
		res = send("imp", (base + "expdat;jsessionid=" + session).getBytes(SJIS), DOCOMO);
		assertEquals(200, res.statusCode());
		assertEquals(exported, text(res));
	}
}
