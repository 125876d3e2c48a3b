package ralvato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.http.HttpResponse;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * DatServletとLargeObjectServletのテストです.
 */
public class DatServletTest extends ServerTestSupport {

	private static final String GEN = "http://news.2ch.net/gen/dat/";

	private static File small;

	@BeforeClass
	public static void makeThreads() throws Exception {
		// 101レスのスレッド
		List<String> lines = new ArrayList<String>();
		for (int i = 1; i <= 101; i++) {
			lines.add("名無しさん<><>2008/01/12(土) 10:00:00<> " + i + " <>" + (i == 1 ? "差分のテスト" : ""));
		}
		small = writeDat("news.2ch.net/gen", "1200100000", lines);
		small.setLastModified(System.currentTimeMillis() - 3600 * 1000);
		// 1000レス、ランダムな本文で圧縮しても128KBを超えるスレッド
		Random random = new Random(1);
		lines = new ArrayList<String>();
		for (int i = 0; i < 1000; i++) {
			StringBuilder sb = new StringBuilder();
			for (int j = 0; j < 300; j++) {
				sb.append((char) ('a' + random.nextInt(26)));
			}
			lines.add("名無しさん<><>2008/01/12(土) 11:00:00<> " + sb + " <>" + (i == 0 ? "大きいスレ" : ""));
		}
		writeDat("news.2ch.net/gen", "1200200000", lines);
	}

	private static HttpResponse<byte[]> dat(String url, int maxresno, String more) throws Exception {
		return get("dat?url=" + encode(url) + "&start=1&finish=1000&last=&maxresno=" + maxresno + more);
	}

	/**
	 * 10個の6桁のブロックサイズに続くjarブロックからレスを取り出します.
	 */
	private static List<String> posts(byte[] body) throws Exception {
		List<String> ret = new ArrayList<String>();
		int off = 60;
		for (int i = 0; i < 10; i++) {
			int size = Integer.parseInt(new String(body, i * 6, 6, "ms932"));
			if (size > 0) {
				ret.addAll(Arrays.asList(entry(Arrays.copyOfRange(body, off, off + size), "datfile").split("\u001e")));
				off += size;
			}
		}
		assertEquals(body.length, off);
		return ret;
	}

	@Test
	public void thread2ch() throws Exception {
		HttpResponse<byte[]> res = dat("http://news.2ch.net/news/dat/1200000000.dat", 0, "");
		assertEquals(200, res.statusCode());
		assertEquals("5", header(res, "max-resno"));
		assertEquals("5", header(res, "readed-max-resno"));
		assertTrue(header(res, "thread-speed").matches("[0-9.]+"));
		List<String> posts = posts(res.body());
		assertEquals(5, posts.size());
		assertTrue(posts.get(0), posts.get(0).contains("スレを立てました。"));

		assertEquals(304, dat("http://news.2ch.net/news/dat/1200000000.dat", 5, "").statusCode());
	}

	@Test
	public void diffAfterNewPost() throws Exception {
		assertEquals("101", header(dat(GEN + "1200100000.dat", 0, ""), "max-resno"));

		// キャッシュの時刻(秒単位)より後の書きこみ
		Thread.sleep(1100);
		Files.write(small.toPath(), "名無しさん<><>2008/01/12(土) 10:02:00 ID:Gen00003<> 三 <>\n".getBytes(Charset.forName("ms932")),
				StandardOpenOption.APPEND);
		HttpResponse<byte[]> res = dat(GEN + "1200100000.dat", 101, "&diff=1");
		assertEquals(200, res.statusCode());
		assertEquals("102", header(res, "max-resno"));
		// 差分は101番からのブロック
		List<String> posts = posts(res.body());
		assertEquals(2, posts.size());
		assertTrue(posts.get(1), posts.get(1).contains("三"));
	}

	@Test
	public void goneUnknownAndRejected() throws Exception {
		assertEquals(302, dat("http://news.2ch.net/news/dat/1100000000.dat", 0, "").statusCode());
		assertEquals(404, dat("http://news.2ch.net/news/dat/1100000001.dat", 0, "").statusCode());
		HttpResponse<byte[]> res = dat("http://reject.2ch.net/news/dat/1200000000.dat", 0, "");
		assertEquals(400, res.statusCode());
		assertTrue(text(res).contains("規制対象"));
	}

	/**
	 * 3レスのスレッドを読んで、そのレスを返します.
	 */
	private static List<String> threeFrom(String url) throws Exception {
		HttpResponse<byte[]> res = dat(url, 0, "");
		assertEquals(200, res.statusCode());
		assertEquals("3", header(res, "max-resno"));
		List<String> posts = posts(res.body());
		assertEquals(3, posts.size());
		return posts;
	}

	@Test
	public void machiThread() throws Exception {
		// 1時間前に立ったスレッド
		String dat = "tokai.machi.to/tokai/dat/" + (System.currentTimeMillis() / 1000 - 3600) + ".dat";
		Files.copy(new File(data, "tokai.machi.to/tokai/dat/1200010800.dat").toPath(), new File(data, dat).toPath());
		String post = threeFrom("http://" + dat).get(1);
		assertTrue(post, post.contains("味噌カツ"));
		String speed = header(dat("http://" + dat, 0, ""), "thread-speed");
		assertTrue(speed, Double.parseDouble(speed) > 0);
	}

	@Test
	public void livedoorThread() throws Exception {
		String post = threeFrom("http://jbbs.livedoor.jp/computer/12345/dat/1200014400.cgi").get(2);
		assertTrue(post, post.contains("ID:Ldr00003\u0010ID:Ldr00003\u0002\n\u0006 三番目の書きこみ"));
	}

	@Test
	public void largeThreadByBlocks() throws Exception {
		HttpResponse<byte[]> res = dat(GEN + "1200200000.dat", 0, "");
		assertEquals(200, res.statusCode());
		String session = header(res, "jsessionid");
		assertNotNull(session);
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		all.write(res.body());
		for (String blk = header(res, "blk"); blk != null; blk = header(res, "blk")) {
			assertEquals(128 * 1024, res.body().length);
			res = get("lobj;jsessionid=" + session + "?blk=" + blk);
			assertEquals(200, res.statusCode());
			all.write(res.body());
		}
		assertTrue(all.size() > 128 * 1024);
		assertEquals(1000, posts(all.toByteArray()).size());
		assertNull(header(res, "blk"));
	}
}
