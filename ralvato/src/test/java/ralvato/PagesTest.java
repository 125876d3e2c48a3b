/*
 * Checks the pages the web app renders: the top page with its per-handset jam files, a start that
 * stops on a malformed setting, and a post through write.jsp. Most tests use the shared server
 * from ServerTestSupport. malformedSettingStopsTheStart instead starts its own Jetty on a free
 * port with its own descriptor and config file, and always stops it.
 */
package ralvato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Test;

/**
 * トップページ(index.jsp)、機種別のジャムファイル、設定の誤った起動、書き込みフォーム(write.jsp)のテストです.
 */
public class PagesTest extends ServerTestSupport {

	private static final Charset SJIS = Charset.forName("windows-31j");

	private static String jam(String agent) throws Exception {
		// Returns the jam file that the top page picks for the given User-Agent, read from the
		// data attribute of the element with id "jam".
		Matcher m = Pattern.compile("id=\"jam\" data=\"([^\"]+)\"").matcher(text(send("", null, agent)));
		assertTrue(m.find());
		return m.group(1);
	}

	@Test
	public void topPageAndJams() throws Exception {
		// The N905i agent declares W24H16 and gets the 240x240 file, while the F2051 agent gets
		// the plain w2ch_client.jam.
		assertEquals("w2ch_client_1024_240x240.jam", jam(DOCOMO));
		assertEquals("w2ch_client.jam", jam("DoCoMo/2.0 F2051(c100;TB)"));

		String page = text(get(""));
		assertTrue(page, page.contains("W2Ch Ver.1.0<br>"));
		assertTrue(page, page.contains("<a href=\"http://hobby11.2ch.net/test/read.cgi/chakumelo/1200007200/\">"));
		// Group 2 is set only for names starting with "nsd", and the UseStorage check below
		// depends on it.
		Matcher m = Pattern.compile("data=\"((nsd)?w2ch_client_\\d+_\\d+x\\d+\\.jam)\"").matcher(page);
		int jams = 0;
		for (; m.find(); jams++) {
			Properties p = new Properties();
			p.load(new ByteArrayInputStream(get(m.group(1)).body()));
			assertEquals("W2Ch@localhost", p.getProperty("AppName"));
			assertEquals(m.group(1), p.getProperty("AppParam"));
			// Jams without the nsd prefix must declare UseStorage=ext, and nsd jams must not
			// declare it at all.
			assertEquals(m.group(2) == null ? "ext" : null, p.getProperty("UseStorage"));
			// The served jam must not exist in the source folder, so it was written at startup
			// into the target/webapp copy.
			assertFalse(new File("src/main/webapp", m.group(1)).exists());
		}
		assertEquals(2 * 3 + 1, jams);
	}

	/**
	 * 設定の誤りでinitが止まったら、途中までの設定では動きません(503).
	 */
	@Test
	public void malformedSettingStopsTheStart() throws Exception {
		Path config = Files.createTempFile("w2ch-config", ".xml");
		// A timer-interval of "x" is not a number, so the app's init is expected to stop here.
		Files.write(config, ("<w2ch-config>" + param("timer-interval", "x") + "</w2ch-config>").getBytes(SJIS));
		Path override = Files.createTempFile("override-web", ".xml");
		Files.write(override, ("<web-app xmlns=\"http://xmlns.jcp.org/xml/ns/javaee\" version=\"3.1\">" + param("config-path", config.toString())
				+ "</web-app>").getBytes(SJIS));
		Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
		WebAppContext context = new WebAppContext(home + "target/webapp", "/w2ch");
		context.setOverrideDescriptor(override.toString());
		// W2Chのクラスをこのコンテキストで読み直し、このJVMで済んだinitとは別に初期化します
		context.setExtraClasspath(home + "target/classes");
		server.setHandler(context);
		server.start();
		try {
			// Port 0 lets the system choose a port, which is read back from the first connector.
			HttpURLConnection board = (HttpURLConnection) new URL("http://127.0.0.1:"
					+ ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/w2ch/board?utn=").openConnection();
			board.setRequestProperty("User-Agent", DOCOMO);
			// 503 shows that the app refuses requests rather than running on the settings read
			// before the failure. The finally block stops the server even when this assertion
			// fails.
			assertEquals(503, board.getResponseCode());
		} finally {
			server.stop();
		}
	}

	@Test
	public void postFromWriteForm() throws Exception {
		// The s parameter points the form at the local BBS server, and m pre-fills the text with
		// ">>1" followed by two line breaks.
		String form = text(get("write.jsp?s=127.0.0.1:" + bbsPort + "&b=chakumelo&k=1200007200&jam=w2ch_client.jam&m="
				+ encode(">>1\n\n")));
		StringBuilder body = new StringBuilder("utn=owner");
		// The form is rebuilt from its hidden and text inputs, but utn is skipped because the body
		// already starts with utn=owner. WriteExportTest shows that other users may not post.
		Matcher m = Pattern.compile("<input type=\"(?:hidden|text)\" name=\"(\\w+)\"(?: value=\"([^\"]*)\")?>").matcher(form);
		while (m.find()) {
			if (!m.group(1).equals("utn")) {
				body.append('&').append(m.group(1)).append('=').append(m.group(2) == null ? "" : m.group(2));
			}
		}
		m = Pattern.compile("<textarea name=\"(\\w+)\"[^>]*>(.*)</textarea>", Pattern.DOTALL).matcher(form);
		assertTrue(form, m.find());
		// Only the textarea text is URL-encoded as windows-31j. The hidden values are sent exactly
		// as they appear in the page.
		body.append('&').append(m.group(1)).append('=').append(URLEncoder.encode(m.group(2) + "フォームから", SJIS));
		m = Pattern.compile("<form action=\"(\\w+)\" method=\"post\">").matcher(form);
		assertTrue(form, m.find());

		String res = text(send(m.group(1), body.toString().getBytes(SJIS), DOCOMO));
		assertTrue(res, res.startsWith("【書きこみました。】"));
		List<String> lines = Files.readAllLines(new File(data, "hobby11.2ch.net/chakumelo/dat/1200007200.dat").toPath(), SJIS);
		String last = lines.get(lines.size() - 1);
		assertTrue(last, last.startsWith("名無しさん<>sage<>"));
		// The BBS server escapes ">" and turns each line break into " <br> ", so ">>1", two breaks
		// and "フォームから" become "&gt;&gt;1 <br>  <br> フォームから". An empty name becomes 名無しさん.
		assertTrue(last, last.endsWith("<> &gt;&gt;1 <br>  <br> フォームから <>"));
	}
}
