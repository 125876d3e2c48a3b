package ralvato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.http.HttpResponse;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * WebServlet(ページ、画像、PDF、find.2ch)とOsusumeServletのテストです.
 */
public class WebServletTest extends ServerTestSupport {

	private static final String SITE = "http://www.example.com/";

	private static String web(String url) throws Exception {
		HttpResponse<byte[]> res = get("web?url=" + encode(url));
		assertEquals(200, res.statusCode());
		return text(res);
	}

	private static BufferedImage image(String query) throws Exception {
		HttpResponse<byte[]> res = get("web?url=" + encode(SITE + "cat.jpg") + query);
		assertEquals("image/jpeg", header(res, "Content-Type"));
		return ImageIO.read(new ByteArrayInputStream(res.body()));
	}

	@Test
	public void pageToTextWithLinks() throws Exception {
		String text = web(SITE);
		assertTrue(text, text.startsWith("【W2Chのテストページ】\nようこそ\n中継サーバで読むためのページです。\n"));
		assertTrue(text, text.contains("<\u00010000" + SITE + "doc.pdf\u0010資料(PDF)\u0002>\n"));
		assertTrue(text, text.contains("[\u00010002" + SITE + "cat.jpg\u0010ねこ\u0002]"));
	}

	@Test
	public void imageReducedAndSplit() throws Exception {
		BufferedImage small = image("&w=40&h=40");
		assertEquals(40, small.getWidth());
		assertEquals(30, small.getHeight());

		BufferedImage part0 = image("&w=40&h=40&p=0&utn=test");
		BufferedImage part3 = image("&w=40&h=40&p=3&utn=test");
		assertEquals(40, part3.getWidth());
		assertEquals(30, part3.getHeight());
		assertFalse(Arrays.equals(((DataBufferByte) part0.getRaster().getDataBuffer()).getData(),
				((DataBufferByte) part3.getRaster().getDataBuffer()).getData()));
	}

	@Test
	public void pdfToText() throws Exception {
		File tmp = new File(System.getProperty("java.io.tmpdir"));
		int scratch = tmp.list((dir, name) -> name.startsWith("pdfbox")).length;
		assertEquals("W2Ch PDF sample", web(SITE + "doc.pdf").trim());
		// PDFの作業ファイルは閉じて消されます
		assertEquals(scratch, tmp.list((dir, name) -> name.startsWith("pdfbox")).length);
	}

	@Test
	public void find2ch() throws Exception {
		String text = web("http://find.2ch.net/?STR=w2ch&COUNT=10");
		assertTrue(text, text.startsWith("\u0005【2ch検索: w2ch-1スレ中 1～1スレ目】\n\u0006"));
		assertTrue(text, text.contains("・<\u00010000http://hobby11.2ch.net/test/read.cgi/chakumelo/1200007200/l50\u0010【FOMA90x】W2Ch Part1\u0002>(3)"));
	}

	@Test
	public void osusume() throws Exception {
		HttpResponse<byte[]> res = send("osusume?url=" + encode("http://news.2ch.net/test/read.cgi/news/1200000000/"), null, "Mozilla/5.0");
		String text = text(res);
		assertTrue(text, text.startsWith("<hr>\n■ おすすめ２ちゃんねる\n<a href=\"http://news.2ch.net/test/read.cgi/news/1200003600/l50\">雑談スレ Part2</a>"));
		assertFalse(text, text.contains("1200000000"));
	}
}
