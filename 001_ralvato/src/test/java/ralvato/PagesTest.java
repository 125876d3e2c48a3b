package ralvato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * トップページ(index.jsp)、機種別のジャムファイル、書き込みフォーム(write.jsp)のテストです.
 */
public class PagesTest extends ServerTestSupport {

	private static final Charset SJIS = Charset.forName("windows-31j");

	private static String jam(String agent) throws Exception {
		Matcher m = Pattern.compile("id=\"jam\" data=\"([^\"]+)\"").matcher(text(send("", null, agent)));
		assertTrue(m.find());
		return m.group(1);
	}

	@Test
	public void topPageAndJams() throws Exception {
		assertEquals("w2ch_client_1024_240x240.jam", jam(DOCOMO));
		assertEquals("w2ch_client.jam", jam("DoCoMo/2.0 F2051(c100;TB)"));

		String page = text(get(""));
		assertTrue(page, page.contains("W2Ch Ver.1.0<br>"));
		assertTrue(page, page.contains("<a href=\"http://hobby11.2ch.net/test/read.cgi/chakumelo/1200007200/\">"));
		Matcher m = Pattern.compile("data=\"((nsd)?w2ch_client_\\d+_\\d+x\\d+\\.jam)\"").matcher(page);
		int jams = 0;
		for (; m.find(); jams++) {
			Properties p = new Properties();
			p.load(new ByteArrayInputStream(get(m.group(1)).body()));
			assertEquals("W2Ch@localhost", p.getProperty("AppName"));
			assertEquals(m.group(1), p.getProperty("AppParam"));
			assertEquals(m.group(2) == null ? "ext" : null, p.getProperty("UseStorage"));
			assertFalse(new File("src/main/webapp", m.group(1)).exists());
		}
		assertEquals(2 * 3 + 1, jams);
	}

	@Test
	public void postFromWriteForm() throws Exception {
		String form = text(get("write.jsp?s=127.0.0.1:" + bbsPort + "&b=chakumelo&k=1200007200&jam=w2ch_client.jam&m="
				+ encode(">>1\n\n")));
		StringBuilder body = new StringBuilder("utn=owner");
		Matcher m = Pattern.compile("<input type=\"(?:hidden|text)\" name=\"(\\w+)\"(?: value=\"([^\"]*)\")?>").matcher(form);
		while (m.find()) {
			if (!m.group(1).equals("utn")) {
				body.append('&').append(m.group(1)).append('=').append(m.group(2) == null ? "" : m.group(2));
			}
		}
		m = Pattern.compile("<textarea name=\"(\\w+)\"[^>]*>(.*)</textarea>", Pattern.DOTALL).matcher(form);
		assertTrue(form, m.find());
		body.append('&').append(m.group(1)).append('=').append(URLEncoder.encode(m.group(2) + "フォームから", SJIS));
		m = Pattern.compile("<form action=\"(\\w+)\" method=\"post\">").matcher(form);
		assertTrue(form, m.find());

		String res = text(send(m.group(1), body.toString().getBytes(SJIS), DOCOMO));
		assertTrue(res, res.startsWith("【書きこみました。】"));
		List<String> lines = Files.readAllLines(new File(data, "hobby11.2ch.net/chakumelo/dat/1200007200.dat").toPath(), SJIS);
		String last = lines.get(lines.size() - 1);
		assertTrue(last, last.startsWith("名無しさん<>sage<>"));
		assertTrue(last, last.endsWith("<> &gt;&gt;1 <br>  <br> フォームから <>"));
	}
}
