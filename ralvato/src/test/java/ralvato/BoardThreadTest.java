/*
 * Tests the board list and the paged, filtered and sorted thread list over HTTP, using the server
 * that ServerTestSupport starts. makeBoard writes 25 dat files once for the class, and the tests
 * read them back through the thread endpoint. Each reply is a jar whose "thread" entry is CSV: the
 * first row holds page, page count and item count, and each later row starts with a URL-encoded
 * title. The expected orders depend on the keys and file times that makeBoard sets.
 */
package ralvato;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.net.URLDecoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * BoardServletとThreadServletのテストです.
 */
public class BoardThreadTest extends ServerTestSupport {

	private static final String MANY = "http://news.2ch.net/many/";

	/**
	 * 25スレッドの板: Thread-i(5の倍数は " apple"付き)、キーは1日ほど前から古い順、Thread-7だけ4レス、Thread-3の本文に "banana".
	 * subject.txtの順(最終書きこみ順)はキーの古い順です.
	 */
	private static long first;

	@BeforeClass
	public static void makeBoard() throws Exception {
		long now = System.currentTimeMillis();
		// Keys start 100000 seconds before now and step by 1000 seconds, so Thread-24 has the
		// largest key, 24000 seconds after Thread-0's.
		first = now / 1000 - 100000;
		for (int i = 0; i < 25; i++) {
			List<String> lines = new ArrayList<String>();
			lines.add("名無しさん<><>2008/01/12(土) 10:00:00<> " + (i == 3 ? "banana" : "本文") + " <>Thread-" + i + (i % 5 == 0 ? " apple" : ""));
			// The loop body runs only for i == 7 and adds three replies, so Thread-7 has 4 lines
			// and is listed as "(4)".
			for (int j = 1; i == 7 && j < 4; j++) {
				lines.add("名無しさん<><>2008/01/12(土) 10:00:00<> レス <>");
			}
			File f = writeDat("news.2ch.net/many", Long.toString(first + i * 1000), lines);
			// Times fall one second per thread from an hour ago, so Thread-0 is the most recently
			// written and Thread-24 the least.
			f.setLastModified(now - 3600 * 1000 - i * 1000);
		}
	}

	private static String[][] threads(String query) throws Exception {
		HttpResponse<byte[]> res = get(query);
		assertEquals(200, res.statusCode());
		// entry() decodes the jar entry as windows-31j, so it is encoded again as ms932 before
		// Csv.parse.
		return Csv.parse(entry(res.body(), "thread").getBytes("ms932"));
	}

	/**
	 * 1行目(ページ, ページ数, 件数)とタイトルの列です.
	 */
	private static List<String> titles(String[][] rows) {
		// The header row is joined with commas, e.g. {"1","2","25"} becomes "1,2,25", so a whole
		// page fits one list comparison.
		List<String> ret = new ArrayList<String>(Arrays.asList(String.join(",", rows[0])));
		for (int i = 1; i < rows.length; i++) {
			// Decoding as US-ASCII is enough because these titles are ASCII. The Japanese title is
			// compared in encoded form in threadListPages.
			ret.add(URLDecoder.decode(rows[i][0], StandardCharsets.US_ASCII));
		}
		return ret;
	}

	@Test
	public void boardList() throws Exception {
		HttpResponse<byte[]> res = get("board?utn=owner");
		assertEquals(200, res.statusCode());
		assertEquals("true", header(res, "isowner"));
		assertEquals("\"ニュース速報\",\"http://news.2ch.net/news/\",\"ニュース\"\n"
				+ "\"着メロ\",\"http://hobby11.2ch.net/chakumelo/\",\"趣味\"\n"
				+ "\"パソコン\",\"http://jbbs.livedoor.jp/computer/12345/\",\"したらば\"\n"
				+ "\"東海\",\"http://tokai.machi.to/tokai/\",\"まちBBS\"\n", entry(res.body(), "board"));

		// A user other than owner gets no isowner header at all, rather than "false".
		assertNull(header(get("board?utn=guest"), "isowner"));
	}

	@Test
	public void refusedWithoutDoCoMo() throws Exception {
		// The same request with a non-DoCoMo User-Agent is answered with 404.
		assertEquals(404, send("board?utn=owner", null, "Mozilla/5.0").statusCode());
	}

	@Test
	public void threadListPages() throws Exception {
		String[][] rows = threads("thread?url=" + encode("http://news.2ch.net/news/") + "&kw=");
		assertArrayEquals(new String[] {"0", "1", "2"}, rows[0]);
		assertEquals("1200003600.dat", rows[1][1]);
		assertEquals(java.net.URLEncoder.encode("テストスレッド (5)", "Windows-31J"), rows[2][0]);

		// Page 1 of 25 threads holds only Thread-20 to Thread-24, which shows that a page lists 20
		// threads in subject.txt order.
		assertEquals(Arrays.asList("1,2,25", "Thread-20 apple (1)", "Thread-21 (1)", "Thread-22 (1)", "Thread-23 (1)", "Thread-24 (1)"),
				titles(threads("thread?url=" + encode(MANY) + "&kw=&p=1")));
	}

	@Test
	public void keywordsAndExclusion() throws Exception {
		// Five titles contain "apple" (0, 5, 10, 15, 20). The match ignores case, and with "!-1"
		// only three of them remain.
		assertEquals(Arrays.asList("0,1,3", "Thread-0 apple (1)", "Thread-5 apple (1)", "Thread-20 apple (1)"),
				titles(threads("thread?url=" + encode(MANY) + "&kw=" + encode("APPLE !-1"))));
	}

	@Test
	public void contentSearchOverCachedDats() throws Exception {
		for (int i = 3; i <= 4; i++) {
			// Thread-3 and Thread-4 are fetched first so that their dats are cached. Only
			// Thread-3's body contains "banana", so the content search returns exactly one thread.
			assertEquals(200, get("dat?url=" + encode(MANY + "dat/" + (first + i * 1000) + ".dat") + "&start=1&finish=1000&last=&maxresno=0").statusCode());
		}
		assertEquals(Arrays.asList("0,1,1", "Thread-3 (1)"), titles(threads("thread?url=" + encode(MANY) + "&kw=" + encode(":banana"))));
	}

	@Test
	public void sortBySpeedAndDate() throws Exception {
		// Sorted by speed, Thread-7 comes first because it has four replies. Sorted by date,
		// Thread-24 comes first because it has the largest key.
		assertEquals("Thread-7 (4)", titles(threads("thread?url=" + encode(MANY) + "&kw=&s=S")).get(1));
		assertEquals("Thread-24 (1)", titles(threads("thread?url=" + encode(MANY) + "&kw=&s=D")).get(1));
	}

	@Test
	public void sessionListByKey() throws Exception {
		HttpResponse<byte[]> res = get("thread?url=" + encode(MANY) + "&kw=");
		// The session id comes back in a header. The later request must carry it in the path,
		// because sessions are tracked by URL only.
		String session = header(res, "jsessionid");
		assertEquals("0,2,25", titles(threads("thread;jsessionid=" + session + "?key=" + encode(MANY) + "&kw=")).get(0));
		// Without that session, a request by key has nothing stored and gets an empty body.
		assertEquals(0, get("thread?key=" + encode(MANY) + "&kw=").body().length);
	}
}
