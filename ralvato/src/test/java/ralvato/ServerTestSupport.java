/*
 * Starts two servers once per JVM and gives subclasses helpers to call them and unpack replies.
 * The first is a local BBS HTTP server over a temporary copy of ../stubs/bbs/data; the second is
 * the W2Ch web app in embedded Jetty. startServers is synchronized and guarded by base, which is
 * set only after Jetty has started, so every test class that extends this shares the same pair.
 * The BBS server is made the JVM's http proxy, so the app's outgoing http requests reach it with
 * absolute URLs. Tests call get or send, then header, text or entry on the reply.
 */
package ralvato;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.SessionTrackingMode;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.BeforeClass;

import bbs.BBSServer;

/**
 * サーバのテストの共通部分です.<br>
 * JVMで一度だけ、掲示板の代役(stubs/bbs)をデータの一時コピーで起動してJVMのhttpプロキシにし、
 * web.xmlのままのW2Chを組み込みJettyで起動します(キャッシュは一時フォルダ、規制板と待ち時間は設定ファイル(config-path)から).
 */
public abstract class ServerTestSupport {

	protected static final String DOCOMO = "DoCoMo/2.0 N905i(c100;TB;W24H16)";

	/**
	 * 掲示板の代役のデータフォルダ(一時コピー)です.
	 */
	protected static File data;

	/**
	 * 掲示板の代役のportです.
	 */
	protected static int bbsPort;

	/**
	 * W2ChのURL(http://127.0.0.1:port/w2ch/)です.
	 */
	protected static String base;

	/**
	 * このモジュールのフォルダです(他のモジュールから起動するときに変えます).
	 */
	protected static String home = "";

	/**
	 * Forcing HTTP/1.1 stops the JDK client from offering an HTTP/2 upgrade on plain http. The
	 * client has no proxy set, so the proxy properties below do not apply to it.
	 */
	private static final HttpClient CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

	@BeforeClass
	public static synchronized void startServers() throws Exception {
		// A second test class in the same JVM returns here and reuses the running servers and data
		// folder.
		if (base != null) {
			return;
		}
		Path tmp = Files.createTempDirectory("w2ch");
		data = tmp.resolve("bbs").toFile();
		Path src = new File("../stubs/bbs/data").toPath();
		// Every copied file gets the same time, an hour ago, so the threads' order and
		// Last-Modified do not depend on when the files were checked out.
		long hourAgo = System.currentTimeMillis() - 3600 * 1000;
		try (Stream<Path> files = Files.walk(src)) {
			// Files.walk lists a directory before its contents, and copying a directory creates it
			// empty. The first path is src itself, so the data root is created before anything is
			// copied into it.
			for (Path p : files.collect(Collectors.toList())) {
				File f = data.toPath().resolve(src.relativize(p)).toFile();
				Files.copy(p, f.toPath());
				f.setLastModified(hourAgo);
			}
		}
		bbsPort = BBSServer.start(0, data).getAddress().getPort();
		// These properties route the app's http connections through the BBS server. The BBS server
		// reads the host from the absolute request URI.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(bbsPort));

		Path override = tmp.resolve("override-web.xml");
		StringBuilder xml = new StringBuilder("<web-app xmlns=\"http://xmlns.jcp.org/xml/ns/javaee\" version=\"3.1\">\n");
		for (String cache : new String[] {"subject-cache", "dat-cache", "media-cache"}) {
			xml.append(param(cache, tmp.resolve(cache).toString()));
		}
		// 設定ファイル(config-path)の行の並びは、空行で区切っています
		Path config = tmp.resolve("w2ch-config.xml");
		// Each value is several lines separated by a blank line and indented, as a hand-written
		// file would be.
		Files.write(config, ("<w2ch-config>" + param("reject-url", "^http://reject\\.2ch\\.net/\n\n\t\t\t^http://reject\\.machi\\.to/")
				+ param("delay-list", "^http://news\\.2ch\\.net/,0,0\n\n\t\t\t.*,0,0") + "</w2ch-config>\n").getBytes(StandardCharsets.UTF_8));
		xml.append(param("config-path", config.toString()));
		Files.write(override, xml.append("</web-app>\n").toString().getBytes(StandardCharsets.UTF_8));

		Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
		// JSP(apache-jsp)を使えるようにします
		Configuration.ClassList.setServerDefault(server).addBefore(JettyWebXmlConfiguration.class.getName(),
				AnnotationConfiguration.class.getName());
		// initがジャムファイルを書くので、src/main/webappのコピー(target/webapp)から起動します
		WebAppContext context = new WebAppContext(home + "target/webapp", "/w2ch");
		context.setOverrideDescriptor(override.toString());
		// 電話はcookieを持たないので、セッションはURL(;jsessionid=)だけから取ります
		context.getSessionHandler().setSessionTrackingModes(EnumSet.of(SessionTrackingMode.URL));
		server.setHandler(context);
		server.start();
		// base is assigned last, so the guard above treats a start that failed partway as not
		// started.
		base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/w2ch/";
	}

	/**
	 * web.xmlのように改行と字下げに囲まれた値のcontext-paramです.
	 */
	protected static String param(String name, String value) {
		// Each value is wrapped in a newline and tabs, so the app reads values padded with
		// whitespace.
		return "<context-param><param-name>" + name + "</param-name><param-value>\n\t\t\t" + value + "\n\t\t</param-value></context-param>\n";
	}

	/**
	 * DoCoMoのUser-AgentでGETします.
	 */
	protected static HttpResponse<byte[]> get(String path) throws Exception {
		return send(path, null, DOCOMO);
	}

	/**
	 * pathへ送ります. bodyがあればPOSTです.
	 */
	protected static HttpResponse<byte[]> send(String path, byte[] body, String agent) throws Exception {
		// path is appended to base as given, so callers must encode any query values themselves,
		// for example with encode().
		HttpRequest.Builder req = HttpRequest.newBuilder(URI.create(base + path)).header("User-Agent", agent);
		if (body != null) {
			// A non-null body turns the request into a form POST. Otherwise the builder's default
			// GET is used.
			req.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofByteArray(body));
		}
		return CLIENT.send(req.build(), HttpResponse.BodyHandlers.ofByteArray());
	}

	protected static String encode(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	protected static String header(HttpResponse<?> res, String name) {
		// Returns null when the header is missing, so tests can use assertNull on it.
		return res.headers().firstValue(name).orElse(null);
	}

	protected static String text(HttpResponse<byte[]> res) throws IOException {
		return new String(res.body(), "windows-31j");
	}

	/**
	 * jarの指定エントリをShift_JISの文字列で返します.
	 */
	protected static String entry(byte[] jar, String name) throws IOException {
		// Entries are scanned in order and the first one with the given name is returned. If there
		// is none, the result is null.
		try (JarInputStream in = new JarInputStream(new ByteArrayInputStream(jar))) {
			for (JarEntry e = in.getNextJarEntry(); e != null; e = in.getNextJarEntry()) {
				if (e.getName().equals(name)) {
					return new String(in.readAllBytes(), "windows-31j");
				}
			}
		}
		return null;
	}

	/**
	 * 代役の板にスレッドのdatを書きます.
	 */
	protected static File writeDat(String board, String key, List<String> lines) throws IOException {
		// Creates the board's dat folder if needed. Files.write ends every line with the platform
		// line separator.
		File f = new File(data, board + "/dat/" + key + ".dat");
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), lines, Charset.forName("windows-31j"));
		return f;
	}
}
