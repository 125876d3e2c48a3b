package ralvato;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * DatBeanのレスのマークアップ(リンク)とCsvのコメント行、最終行の規則です.
 */
public class DatMarkupTest {

	private static String post(String line) throws Exception {
		byte[] jar = new BBS2ChBean().getDatjar("http://news.2ch.net/news/dat/1200000000.dat", 1, 1000, 1001,
				(line + "\n").getBytes("ms932"));
		return ServerTestSupport.entry(jar, "datfile");
	}

	private static String link(int no, String target, String label) {
		return "\u0001" + String.format("%04d", no) + target + "\u0010" + label + "\u0002";
	}

	@Test
	public void backNumberAndNumericName() throws Exception {
		String p = post("1<>sage<>2008/01/11(金) 06:30:00<> 本文 <>タイトル");
		assertTrue(p, p.startsWith("\u0005\u00010000戻\u0002\u000100011/\u0002:" + link(2, ">>1", "1") + "[sage]\n"));
	}

	@Test
	public void anchors() throws Exception {
		String p = post("名無しさん<><>2008/01/11(金) 06:30:00<> <a href=\"../test/read.cgi/news/1200000000/1\" target=\"_blank\">"
				+ "&gt;&gt;1</a> &gt;&gt;2-3 &gt;&gt;4,5 &gt;&gt;1-30 ＞＞１ <>");
		assertTrue(p, p.contains("\u0006 " + link(2, ">>1", ">>1") + " " + link(3, ">>2-3", ">>2-3") + " " + link(4, ">>4", ">>4") + ","
				+ link(5, ">>5", "5") + " >>1-30 " + link(6, ">>1", "＞＞１") + " \n"));
	}

	@Test
	public void idsAndUrls() throws Exception {
		String p = post("名無しさん<><>2008/01/11(金) 06:30:00 ID:AbCd1234<> ttp://www.example.com/a?b=1 見て http://www.example.com/ &amp;&lt; <>");
		assertTrue(p, p.contains(" 06:30:00 " + link(4, "ID:AbCd1234", "ID:AbCd1234") + "\n"));
		assertTrue(p, p.contains(" " + link(2, "http://www.example.com/a?b=1", "ttp://www.example.com/a?b=1") + " 見て "
				+ link(3, "http://www.example.com/", "http://www.example.com/") + " &< \n"));
		// 文の終わりのURL
		assertEquals("http://www.example.com/a", new URLFinder("見て http://www.example.com/a").findURL());
	}

	@Test
	public void csvSkipsCommentLines() {
		assertArrayEquals(new String[][] {{"a", "b"}, {"c", "d"}}, Csv.parse("# 案内板\n\"a\",\"b\"\n#x,y\nc,d\n".getBytes()));
		// 改行で終わらない最終行も行です(コメントは除きます)
		assertArrayEquals(new String[][] {{"a", "b"}, {"c", "d"}}, Csv.parse("a,b\nc,d".getBytes()));
		assertArrayEquals(new String[][] {{"a"}}, Csv.parse("a\n#x".getBytes()));
	}
}
