/*
 * 2ch の各サーバの代役(stand-in)です. 2ch のサーバのコードではありません.
 */
package bbs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * 掲示板サーバの代役(stand-in)です.<br>
 * 2ちゃんねる(menu, subject.txt, dat, bbs.cgi, read.cgi, find.2ch.net)、まちBBS(offlaw.cgi)、
 * livedoor掲示板(rawmode.cgi)、Google・YouTubeの検索、p2の関連キーワード(getf.cgi)と、
 * その他のWebページの代わりに、データフォルダのファイルを使って答えます.<br>
 * JVMのhttpプロキシ(http.proxyHost/http.proxyPort)として絶対URLを受けるほか、素の要求(bbs.cgiへのPOST)も受けます.<br>
 * データフォルダ: boards.txt(カテゴリ&lt;&gt;板名&lt;&gt;URL、UTF-8)、
 * &lt;host&gt;/&lt;板&gt;/dat/&lt;key&gt;.dat(2ちゃんねる形式、Shift_JIS)、落ちたスレッドは同じく kako/ に、
 * その他のURLは pages/&lt;host&gt;/&lt;path&gt; です.<br>
 * 起動: java bbs.BBSServer &lt;port&gt; &lt;データフォルダ&gt;
 */
public final class BBSServer implements HttpHandler {

	private static final Charset SJIS = Charset.forName("MS932");
	private static final Charset EUC = Charset.forName("EUC-JP");

	private static final Pattern DAT = Pattern.compile("/(.+)/dat/(\\d+)\\.dat");
	private static final Pattern OFFLAW = Pattern.compile("/bbs/offlaw\\.cgi/(\\w+)/(\\d+)/(.*)");
	private static final Pattern RAWMODE = Pattern.compile("/bbs/rawmode\\.cgi/(\\w+/\\d+)/(\\d+)/(.*)");
	private static final Pattern READ = Pattern.compile("/test/read\\.cgi/(\\w+)/(\\d+)/(.*)");

	/**
	 * データフォルダです.
	 */
	private final File data;

	private BBSServer(File data) {
		this.data = data;
	}

	/**
	 * loopbackの指定portで起動します(0なら空きport).
	 * @param port port
	 * @param data データフォルダ
	 * @return 起動したサーバ
	 * @throws IOException 例外
	 */
	public static HttpServer start(int port, File data) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new BBSServer(data));
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("BBS stand-in on " + server.getAddress() + ", data " + new File(args[1]).getAbsolutePath());
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			URI uri = ex.getRequestURI();
			String host = uri.getHost();
			if (host == null) {
				host = ex.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
			}
			String path = uri.getPath();
			Matcher m;
			if ("menu.2ch.net".equals(host) && "/bbstable.html".equals(path)) {
				bbstable(ex);
			} else if ("find.2ch.net".equals(host)) {
				String q = uri.getRawQuery();
				find(ex, query(q, "SJIS".equals(query(q, EUC).get("ENCODING")) ? SJIS : EUC));
			} else if ("www.google.co.jp".equals(host) && "/search".equals(path)) {
				String q = uri.getRawQuery();
				search(ex, query(q, Charset.forName(query(q, StandardCharsets.ISO_8859_1).getOrDefault("ie", "UTF-8"))).get("q"), "Google 検索");
			} else if ("www.youtube.com".equals(host) && "/results".equals(path)) {
				search(ex, query(uri.getRawQuery(), StandardCharsets.UTF_8).get("search_query"), "YouTube");
			} else if ("p2.2ch.io".equals(host) && "/getf.cgi".equals(path)) {
				keywords(ex, URI.create(uri.getRawQuery()));
			} else if (path.endsWith("/subject.txt") && new File(data, host + path).getParentFile().isDirectory()) {
				subject(ex, host, new File(data, host + path).getParentFile());
			} else if ((m = OFFLAW.matcher(path)).matches()) {
				offlaw(ex, thread(host, m.group(1), m.group(2)), m.group(3));
			} else if ((m = RAWMODE.matcher(path)).matches()) {
				rawmode(ex, thread(host, m.group(1), m.group(2)), m.group(3));
			} else if ("/test/bbs.cgi".equals(path) && "POST".equals(ex.getRequestMethod())) {
				write(ex, host);
			} else if ((m = READ.matcher(path)).matches()) {
				read(ex, host, m.group(1), m.group(2), m.group(3));
			} else if ((m = DAT.matcher(path)).matches()) {
				dat(ex, host, m.group(1), m.group(2));
			} else {
				page(ex, new File(data, "pages/" + host + (path.endsWith("/") ? path + "index.html" : path)));
			}
		} finally {
			ex.close();
		}
	}

	/**
	 * 答えを送ります. gzipを受け付ける要求への200はgzipで、HEADには本体なしで送ります.
	 */
	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		if (type != null) {
			ex.getResponseHeaders().set("Content-Type", type);
		}
		byte[] b = body;
		String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
		// Any Accept-Encoding that contains "gzip" gets a compressed 200, even "gzip;q=0", which
		// in HTTP means the client refuses gzip.
		if (code == 200 && accept != null && accept.contains("gzip")) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try (GZIPOutputStream gz = new GZIPOutputStream(bos)) {
				gz.write(body);
			}
			b = bos.toByteArray();
			ex.getResponseHeaders().set("Content-Encoding", "gzip");
		}
		boolean head = "HEAD".equals(ex.getRequestMethod());
		ex.sendResponseHeaders(code, head || b.length == 0 ? -1 : b.length);
		if (!head && b.length > 0) {
			ex.getResponseBody().write(b);
		}
	}

	private static void notFound(HttpExchange ex) throws IOException {
		send(ex, 404, "text/html", "<html><body>404 Not Found</body></html>".getBytes(StandardCharsets.ISO_8859_1));
	}

	private static Map<String, String> query(String q, Charset cs) {
		Map<String, String> ret = new HashMap<String, String>();
		if (q != null) {
			for (String p : q.split("&")) {
				int idx = p.indexOf('=');
				if (idx > 0) {
					ret.put(p.substring(0, idx), decode(p.substring(idx + 1), cs));
				}
			}
		}
		return ret;
	}

	/**
	 * %xxをバイトに戻してから文字にします(Shift_JISの2バイト目はASCIIのままのことがあります).
	 */
	private static String decode(String s, Charset cs) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '%') {
				bos.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			} else {
				bos.write(c == '+' ? ' ' : c);
			}
		}
		return new String(bos.toByteArray(), cs);
	}

	/**
	 * boards.txt の板です. {カテゴリ, 板名, URL}
	 */
	private List<String[]> boards() throws IOException {
		List<String[]> ret = new ArrayList<String[]>();
		for (String line : Files.readAllLines(new File(data, "boards.txt").toPath(), StandardCharsets.UTF_8)) {
			String[] b = line.split("<>");
			if (b.length == 3) {
				ret.add(b);
			}
		}
		return ret;
	}

	private static boolean bbs2ch(String host) {
		return !host.endsWith(".machi.to") && !host.endsWith(".livedoor.jp");
	}

	private File thread(String host, String board, String key) {
		return new File(data, host + "/" + board + "/dat/" + key + ".dat");
	}

	/**
	 * 板のスレッドを、最後に書きこまれた順に返します.
	 */
	private static File[] threads(File board) {
		File[] ret = new File(board, "dat").listFiles((d, n) -> n.endsWith(".dat"));
		if (ret == null) {
			return new File[0];
		}
		Arrays.sort(ret, Comparator.comparingLong(File::lastModified).thenComparing(File::getName).reversed());
		return ret;
	}

	private static List<String> lines(File dat) throws IOException {
		return Files.readAllLines(dat.toPath(), SJIS);
	}

	/**
	 * スレッドの行を返します. ないときは404を送ってnullを返します.
	 */
	private static List<String> found(HttpExchange ex, File dat) throws IOException {
		if (dat.isFile()) {
			return lines(dat);
		}
		notFound(ex);
		return null;
	}

	private static String key(File dat) {
		return dat.getName().substring(0, dat.getName().indexOf('.'));
	}

	/**
	 * datの1行を {名前, メール, 日付, 本文, タイトル} に分けます.
	 */
	private static String[] res(String line) {
		return Arrays.copyOf(line.split("<>", -1), 5);
	}

	/**
	 * "a-b", "a-", "a", "lN", "" の範囲を {from, to} にします.
	 */
	private static int[] range(String spec, int count) {
		if (spec.isEmpty()) {
			return new int[] {1, count};
		}
		if (spec.charAt(0) == 'l') {
			return new int[] {Math.max(1, count - Integer.parseInt(spec.substring(1)) + 1), count};
		}
		String[] ab = spec.split("-", -1);
		int from = Integer.parseInt(ab[0]);
		int to = ab.length == 1 ? from : ab[1].isEmpty() ? count : Integer.parseInt(ab[1]);
		return new int[] {from, Math.min(to, count)};
	}

	private void bbstable(HttpExchange ex) throws IOException {
		StringBuilder sb = new StringBuilder("<HTML><HEAD><META http-equiv=\"Content-Type\" content=\"text/html; charset=Shift_JIS\">"
				+ "<TITLE>BBS MENU for 2ch</TITLE></HEAD><BODY>\n");
		String category = null;
		for (String[] b : boards()) {
			if (!b[0].equals(category)) {
				category = b[0];
				sb.append("<BR><BR>【<B>").append(category).append("</B>】<BR>\n");
			}
			sb.append("<A HREF=").append(b[2]).append(">").append(b[1]).append("</A><br>\n");
		}
		sb.append("</BODY></HTML>\n");
		send(ex, 200, "text/html", sb.toString().getBytes(SJIS));
	}

	/**
	 * subject.txt: 2ちゃんねるは "key.dat&lt;&gt;タイトル (n)"、まちBBSとlivedoorは "key.cgi,タイトル(n)"(livedoorはEUC-JP).
	 */
	private void subject(HttpExchange ex, String host, File board) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (File f : threads(board)) {
			List<String> l = lines(f);
			String title = res(l.get(0))[4];
			if (bbs2ch(host)) {
				sb.append(key(f)).append(".dat<>").append(title).append(" (").append(l.size()).append(")\n");
			} else {
				sb.append(key(f)).append(".cgi,").append(title).append("(").append(l.size()).append(")\n");
			}
		}
		send(ex, 200, "text/plain", sb.toString().getBytes(host.endsWith(".livedoor.jp") ? EUC : SJIS));
	}

	/**
	 * 2ちゃんねるのdat: If-Modified-Sinceに304、Range(bytes=n-)に206か416、落ちたスレッドは302、ないものは404.
	 */
	private void dat(HttpExchange ex, String host, String board, String key) throws IOException {
		File f = thread(host, board, key);
		if (!f.isFile()) {
			if (new File(data, host + "/" + board + "/kako/" + key + ".dat").isFile()) {
				ex.getResponseHeaders().set("Location", "http://" + host + "/" + board + "/kako/" + key + ".dat");
				send(ex, 302, "text/html", "<html><body>302 Found</body></html>".getBytes(StandardCharsets.ISO_8859_1));
			} else {
				notFound(ex);
			}
			return;
		}
		long modified = f.lastModified() / 1000 * 1000;
		ex.getResponseHeaders().set("Last-Modified",
				DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.ofInstant(Instant.ofEpochMilli(modified), ZoneOffset.UTC)));
		String since = ex.getRequestHeaders().getFirst("If-Modified-Since");
		if (since != null && modified <= ZonedDateTime.parse(since, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli()) {
			send(ex, 304, null, new byte[0]);
			return;
		}
		byte[] b = Files.readAllBytes(f.toPath());
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range == null) {
			send(ex, 200, "text/plain", b);
			return;
		}
		// All digits of the header are joined, so only the open "bytes=n-" form reads correctly.
		// HTTP also allows an end offset and suffix ranges, and "bytes=100-199" would be read here
		// as offset 100199.
		int from = Integer.parseInt(range.replaceAll("\\D", ""));
		if (from >= b.length) {
			ex.getResponseHeaders().set("Content-Range", "bytes */" + b.length);
			send(ex, 416, "text/plain", new byte[0]);
		} else {
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (b.length - 1) + "/" + b.length);
			send(ex, 206, "text/plain", Arrays.copyOfRange(b, from, b.length));
		}
	}

	/**
	 * まちBBSのofflaw.cgi: "番号&lt;&gt;名前&lt;&gt;メール&lt;&gt;日付&lt;&gt;本文&lt;&gt;タイトル"(Shift_JIS).
	 */
	private void offlaw(HttpExchange ex, File f, String spec) throws IOException {
		List<String> l = found(ex, f);
		if (l == null) {
			return;
		}
		int[] r = range(spec, l.size());
		StringBuilder sb = new StringBuilder();
		for (int no = r[0]; no <= r[1]; no++) {
			sb.append(no).append("<>").append(l.get(no - 1)).append('\n');
		}
		send(ex, 200, "text/plain", sb.toString().getBytes(SJIS));
	}

	/**
	 * livedoorのrawmode.cgi: "番号&lt;&gt;名前&lt;&gt;メール&lt;&gt;日付&lt;&gt;本文&lt;&gt;タイトル&lt;&gt;ID"(EUC-JP).
	 * "lN" は1番と最後のN件です.
	 */
	private void rawmode(HttpExchange ex, File f, String spec) throws IOException {
		List<String> l = found(ex, f);
		if (l == null) {
			return;
		}
		int[] r = range(spec, l.size());
		List<Integer> nos = new ArrayList<Integer>();
		if (spec.startsWith("l") && r[0] > 1) {
			nos.add(1);
		}
		for (int no = r[0]; no <= r[1]; no++) {
			nos.add(no);
		}
		StringBuilder sb = new StringBuilder();
		for (int no : nos) {
			String[] c = res(l.get(no - 1));
			int idx = c[2].indexOf(" ID:");
			String date = idx >= 0 ? c[2].substring(0, idx) : c[2];
			String id = idx >= 0 ? c[2].substring(idx + 4) : "";
			sb.append(no).append("<>").append(c[0]).append("<>").append(c[1]).append("<>").append(date).append("<>")
					.append(c[3]).append("<>").append(no == 1 ? c[4] : "").append("<>").append(id).append('\n');
		}
		send(ex, 200, "text/plain", sb.toString().getBytes(EUC));
	}

	/**
	 * read.cgi: 範囲のレスと、同じ板の他のスレッドを挙げる「おすすめ２ちゃんねる」.
	 */
	private void read(HttpExchange ex, String host, String board, String key, String spec) throws IOException {
		File f = thread(host, board, key);
		List<String> l = found(ex, f);
		if (l == null) {
			return;
		}
		int[] r = range(spec, l.size());
		StringBuilder sb = new StringBuilder("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=Shift_JIS\"><title>")
				.append(res(l.get(0))[4]).append("</title></head><body>\n<dl>\n");
		for (int no = r[0]; no <= r[1]; no++) {
			String[] c = res(l.get(no - 1));
			sb.append("<dt>").append(no).append(" ：<b>").append(c[0]).append("</b> ：").append(c[2]).append("<dd>")
					.append(c[3]).append("<br><br>\n");
		}
		sb.append("</dl>\n<hr>\n■ おすすめ２ちゃんねる\n");
		for (File t : threads(f.getParentFile().getParentFile())) {
			if (!t.equals(f)) {
				sb.append("<a href=\"http://").append(host).append("/test/read.cgi/").append(board).append('/').append(key(t))
						.append("/l50\">").append(res(lines(t).get(0))[4]).append("</a><br>\n");
			}
		}
		sb.append("<hr>\n</body></html>\n");
		send(ex, 200, "text/html", sb.toString().getBytes(SJIS));
	}

	/**
	 * bbs.cgi: bbs, key, FROM, mail, MESSAGE(Shift_JIS)をdatの末尾に加えます.
	 * 自分宛ての要求では、bbsの板をデータフォルダの各hostから探します.
	 */
	private void write(HttpExchange ex, String host) throws IOException {
		Map<String, String> form;
		try (InputStream is = ex.getRequestBody()) {
			form = query(new String(is.readAllBytes(), StandardCharsets.ISO_8859_1), SJIS);
		}
		String bbs = form.get("bbs");
		File board = new File(data, host + "/" + bbs);
		File[] hosts = data.listFiles();
		for (int i = 0; !board.isDirectory() && i < hosts.length; i++) {
			board = new File(hosts[i], bbs);
		}
		File f = new File(board, "dat/" + form.get("key") + ".dat");
		String message = form.get("MESSAGE");
		if (!f.isFile() || message == null || message.trim().isEmpty()) {
			result(ex, "ＥＲＲＯＲ！", "ＥＲＲＯＲ：" + (f.isFile() ? "本文がありません。" : "該当するスレッドがありません。"));
			return;
		}
		String name = escape(form.getOrDefault("FROM", ""));
		Date now = new Date();
		String id = String.format("%08x",
				(ex.getRemoteAddress().getAddress().getHostAddress() + new SimpleDateFormat("yyyyMMdd").format(now)).hashCode());
		String line = (name.isEmpty() ? "名無しさん" : name) + "<>" + escape(form.getOrDefault("mail", "")) + "<>"
				+ new SimpleDateFormat("yyyy/MM/dd(E) HH:mm:ss", Locale.JAPAN).format(now) + " ID:" + id + "<> "
				+ escape(message).replaceAll("\r?\n", " <br> ") + " <>\n";
		Files.write(f.toPath(), line.getBytes(SJIS), StandardOpenOption.APPEND);
		result(ex, "書きこみました。", "書きこみが終わりました。<br><br>画面を切り替えるまでしばらくお待ち下さい。");
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void result(HttpExchange ex, String title, String message) throws IOException {
		String html = "<html><head><title>" + title + "</title><meta http-equiv=\"Content-Type\" content=\"text/html; charset=Shift_JIS\">"
				+ "</head><body>" + message + "</body></html>\n";
		send(ex, 200, "text/html; charset=Shift_JIS", html.getBytes(SJIS));
	}

	/**
	 * find.2ch.net: 2ちゃんねるの板のスレッドをタイトルで検索します(STR, COUNT, OFFSET、EUC-JPかENCODING=SJIS).
	 */
	private void find(HttpExchange ex, Map<String, String> q) throws IOException {
		String str = q.getOrDefault("STR", "");
		int count = Integer.parseInt(q.getOrDefault("COUNT", "10"));
		int offset = Integer.parseInt(q.getOrDefault("OFFSET", "0"));
		List<String> hits = new ArrayList<String>();
		for (String[] b : boards()) {
			URI u = URI.create(b[2]);
			if (!bbs2ch(u.getHost())) {
				continue;
			}
			for (File f : threads(new File(data, u.getHost() + u.getPath()))) {
				List<String> l = lines(f);
				String title = res(l.get(0))[4];
				if (title.toLowerCase().contains(str.toLowerCase())) {
					hits.add("<dt><a href=\"http://" + u.getHost() + "/test/read.cgi" + u.getPath() + key(f) + "/l50\">" + title
							+ "</a> (" + l.size() + ") - <font size=-1><a href=\"" + b[2] + "\">" + b[1] + "</a></font><dd>"
							+ res(l.get(0))[3] + "\n");
				}
			}
		}
		StringBuilder sb = new StringBuilder("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=EUC-JP\">"
				+ "<title>2ch検索: ").append(str).append("</title></head><body>\n");
		if (hits.isEmpty()) {
			sb.append("<p>該当するスレッドは見つかりませんでした。</p>\n");
		} else {
			int to = Math.min(offset + count, hits.size());
			sb.append("<p><b>").append(hits.size()).append("スレ中 ").append(offset + 1).append("〜").append(to).append("スレ目</b></p>\n<dl>\n");
			for (String h : hits.subList(Math.min(offset, to), to)) {
				sb.append(h);
			}
			sb.append("</dl>\n<table><tr><td>");
			for (int p = 0; p * count < hits.size(); p++) {
				if (p * count == offset) {
					sb.append("<font color=red>").append(p + 1).append("</font> ");
				} else {
					sb.append("<a href=\"http://find.2ch.net/?STR=").append(URLEncoder.encode(str, EUC)).append("&COUNT=").append(count)
							.append("&OFFSET=").append(p * count).append("\">").append(p + 1).append("</a> ");
				}
			}
			sb.append("</td></tr></table>\n");
		}
		sb.append("</body></html>\n");
		send(ex, 200, "text/html", sb.toString().getBytes(EUC));
	}

	/**
	 * Google、YouTubeの検索: 語をタイトルに含む2ちゃんねるのスレッドと、語を含むpagesフォルダのページを挙げます.
	 */
	private void search(HttpExchange ex, String word, String site) throws IOException {
		String w = word == null ? "" : word;
		StringBuilder sb = new StringBuilder("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=Shift_JIS\"><title>")
				.append(w).append(" - ").append(site).append("</title></head><body>\n");
		for (String[] b : boards()) {
			URI u = URI.create(b[2]);
			for (File f : bbs2ch(u.getHost()) ? threads(new File(data, u.getHost() + u.getPath())) : new File[0]) {
				String title = res(lines(f).get(0))[4];
				if (!w.isEmpty() && title.contains(w)) {
					sb.append("<a href=\"http://").append(u.getHost()).append("/test/read.cgi").append(u.getPath()).append(key(f))
							.append("/\">").append(title).append("</a><br>\n");
				}
			}
		}
		File pages = new File(data, "pages");
		try (Stream<Path> files = Files.walk(pages.toPath())) {
			for (Path p : (Iterable<Path>) files.sorted()::iterator) {
				String name = p.toString();
				if (!w.isEmpty() && name.endsWith(".html") && new String(Files.readAllBytes(p), SJIS).contains(w)) {
					String u = "http://" + pages.toPath().relativize(p).toString().replace(File.separatorChar, '/');
					sb.append("<a href=\"").append(u.replaceFirst("index\\.html$", "")).append("\">").append(u).append("</a><br>\n");
				}
			}
		}
		send(ex, 200, "text/html; charset=Shift_JIS", sb.append("</body></html>\n").toString().getBytes(SJIS));
	}

	/**
	 * p2の関連キーワード(getf.cgi?read.cgiのURL): スレッドのタイトルの語を、それぞれfind.2ch.netの検索へのリンクにします.
	 */
	private void keywords(HttpExchange ex, URI thread) throws IOException {
		Matcher m = READ.matcher(thread.getPath());
		List<String> l = m.matches() ? found(ex, thread(thread.getHost(), m.group(1), m.group(2))) : null;
		if (l == null) {
			if (!m.matches()) {
				notFound(ex);
			}
			return;
		}
		StringBuilder sb = new StringBuilder("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=Shift_JIS\">"
				+ "<title>関連キーワード</title></head><body>\n");
		for (String word : res(l.get(0))[4].split("[\\s【】\\[\\]()（）]+")) {
			if (!word.isEmpty()) {
				sb.append("<a href=\"http://find.2ch.net/?STR=").append(URLEncoder.encode(word, EUC)).append("\">").append(word)
						.append("</a><br>\n");
			}
		}
		send(ex, 200, "text/html; charset=Shift_JIS", sb.append("</body></html>\n").toString().getBytes(SJIS));
	}

	/**
	 * pagesフォルダのファイルを、拡張子からのContent-Type(拡張子で決まらなければtext/html)で返します.
	 */
	private static void page(HttpExchange ex, File f) throws IOException {
		if (f.isFile()) {
			String type = URLConnection.guessContentTypeFromName(f.getName());
			send(ex, 200, type == null ? "text/html" : type, Files.readAllBytes(f.toPath()));
		} else {
			notFound(ex);
		}
	}
}
