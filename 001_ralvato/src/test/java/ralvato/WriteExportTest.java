package ralvato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

/**
 * WriteServlet(書きこみ)とExportServlet、ExportDataServlet、ImportServletのテストです.
 */
public class WriteExportTest extends ServerTestSupport {

	private static final Charset SJIS = Charset.forName("windows-31j");

	private static String write(String utn) throws Exception {
		String form = "server=127.0.0.1:" + bbsPort + "&bbs=news&key=1200003600&name=&mail=sage&utn=" + utn
				+ "&content=" + URLEncoder.encode("書きこみのテスト\n二行目", SJIS);
		HttpResponse<byte[]> res = send("write", form.getBytes(SJIS), DOCOMO);
		assertEquals(200, res.statusCode());
		return text(res);
	}

	@Test
	public void postByOwnerOnly() throws Exception {
		File dat = new File(data, "news.2ch.net/news/dat/1200003600.dat");
		long size = dat.length();
		assertTrue(write("guest").startsWith("書き込み権限がありません。"));
		assertEquals(size, dat.length());

		String text = write("owner");
		assertTrue(text, text.startsWith("【書きこみました。】\n書きこみが終わりました。"));
		List<String> lines = Files.readAllLines(dat.toPath(), SJIS);
		String last = lines.get(lines.size() - 1);
		assertTrue(last, last.startsWith("名無しさん<>sage<>"));
		assertTrue(last, last.endsWith("<> 書きこみのテスト <br> 二行目 <>"));
	}

	@Test
	public void exportThenImport() throws Exception {
		String exported = "SD\nhttp://news.2ch.net/news/,ニュース速報\n";
		HttpResponse<byte[]> res = send("exp", exported.getBytes(SJIS), DOCOMO);
		assertEquals(200, res.statusCode());
		String session = new String(res.body(), SJIS);

		assertEquals(exported, text(get("expdat;jsessionid=" + session)));

		res = send("imp", (base + "expdat;jsessionid=" + session).getBytes(SJIS), DOCOMO);
		assertEquals(200, res.statusCode());
		assertEquals(exported, text(res));
	}
}
