/*
 * Provides the shared HTTP and cache plumbing for board-fetching beans. It issues GET, HEAD and
 * POST requests with fixed headers, optional gzip decoding, and conditional and range requests,
 * and it also handles file caching and HTML entity conversion. Process-wide settings live in
 * static fields: timeouts, cache folders, and a per-URL delay and proxy table loaded once from
 * CSV. Each instance keeps the response metadata of its most recent request. A static initializer
 * installs a JVM-wide cookie manager that strips expires attributes. Callers set ifModifiedSince,
 * range and referer before getObject, and writeCache later stamps the cached file with the
 * Last-Modified value that request captured.
 */
package ralvato;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ベースクラス
 * 
 * クッキー管理、timeout設定、遅延情報など
 * 
 */
public abstract class BaseBean implements Serializable {

	/**
	 * UID
	 */
	private static final long serialVersionUID = 4033162947431894071L;
	/**
	 * logger
	 */
	private static Log log = LogFactory.getLog(BaseBean.class);
	/**
	 * buffer size
	 */
	public final static int BUFFER_SIZE = 10240;
	/**
	 * デフォルトのUser-Agent
	 */
	public static final String USER_AGENT = "Monazilla/1.00 (W2Ch/0.xx)";
	/**
	 * 2ちゃんねる
	 */
	public static final int BBSTYPE_2CH = 1;
	/**
	 * まちBBS
	 */
	public static final int BBSTYPE_MACHI = 2;
	/**
	 * livedoor掲示板
	 */
	public static final int BBSTYPE_LIVEDOOR = 3;
	/**
	 * http接続timeout
	 */
	private static int httpConnectTimeout = 0;
	/**
	 * http read timeout
	 */
	private static int httpReadTimeout = 0;
	/**
	 * server
	 */
	private static String serverName = null;
	/**
	 * dat cache検索の上限
	 */
	private static int datCacheSearchLimit = 100;
	/**
	 * getServerName
	 * @return servername
	 */
	public static String getServerName() {
		return serverName;
	}
	/**
	 * setServerName
	 * @param servername サーバ名 localhost等
	 */
	public static void setServerName(String servername) {
		BaseBean.serverName = servername;
	}
	/**
	 * タイマ間隔
	 */
	private static int timerInterval = 3;
	
	public static int getTimerInterval() {
		return timerInterval;
	}

	public static void setTimerInterval(int timerInterval) {
		BaseBean.timerInterval = timerInterval;
	}
	/**
	 * 遅延情報
	 *
	 */
	private static class DelayInfo {
		/**
		 * Compiled once from the first CSV column and tested with find(), so the pattern may match
		 * anywhere inside a URL, not only the whole of it.
		 */
		private Pattern url = null;
		private int datDelay = 0;
		private int subjectDelay = 0;
		private String datProxy = null;
		private String subjectProxy = null;
		
		public DelayInfo(String u,int datdelay,int subjectdelay,String datproxy,String subjectproxy) {
			// An invalid regular expression throws PatternSyntaxException here, which propagates
			// out of loadDelayList.
			url = Pattern.compile(u);
			datDelay = datdelay;
			subjectDelay = subjectdelay;
			datProxy = datproxy;
			subjectProxy = subjectproxy;
		}

		public Pattern getUrl() {
			return url;
		}

		public int getDatDelay() {
			return datDelay;
		}

		public int getSubjectDelay() {
			return subjectDelay;
		}

		public String getDatProxy() {
			return datProxy;
		}

		public void setDatProxy(String datProxy) {
			this.datProxy = datProxy;
		}

		public String getSubjectProxy() {
			return subjectProxy;
		}

		public void setSubjectProxy(String subjectProxy) {
			this.subjectProxy = subjectProxy;
		}
		
	};
	
	/**
	 * 遅延情報リスト
	 */
	private static ArrayList<DelayInfo> delayList = null;

	public static int getDatCacheSearchLimit() {
		return datCacheSearchLimit;
	}
	public static void setDatCacheSearchLimit(int datCacheSearchLimit) {
		BaseBean.datCacheSearchLimit = datCacheSearchLimit;
	}

	/**
	 * These cache folder settings are process-wide; within this class only mediaCache is read, by
	 * getMediaPath.
	 */
	private static String subjectCache = null;
	private static String datCache = null;
	private static String mediaCache = null;

	public static String getSubjectCache() {
		return subjectCache;
	}
	public static void setSubjectCache(String subjectCache) {
		BaseBean.subjectCache = subjectCache;
	}
	public static String getDatCache() {
		return datCache;
	}
	public static void setDatCache(String datCache) {
		BaseBean.datCache = datCache;
	}

	/**
	 * cookie対策
	 *
	 */
	private static class NoExpiresCookieManager extends CookieManager {
		/**
		 * Passes only a rewritten Set-Cookie list to CookieManager, so any other response header,
		 * Set-Cookie2 included, never reaches the store.
		 */
		@Override
		public void put(URI uri, Map<String, List<String>> responseHeaders) throws IOException {
			Map<String, List<String>> m = new HashMap<String, List<String>>();
			List<String> cookies = responseHeaders.get("Set-Cookie");
			// When the response has no Set-Cookie header, super.put is not called and nothing is
			// stored.
			if (cookies != null ) {
				List<String> cl = new ArrayList<String>();
				for (int i=0;i<cookies.size();i++) {
					// Only the first expires attribute followed by a semicolon is removed: "a=1;
					// expires=X; path=/" becomes "a=1;  path=/". Without expires the cookie has no
					// lifetime, so the store keeps it until it is removed; a trailing expires with
					// no semicolon is left in place.
					String c = cookies.get(i);
					// expires=を削除
					cl.add(c.replaceFirst("expires=[^;]+;",""));
				}
				m.put("Set-Cookie", cl);
				super.put(uri, m);
			}
		}

	};

	/**
	 * cookieManager
	 */
	private static CookieManager cookieManager = null;

	// 全cookieを受け入れるcookieManagerをデフォルトに設定
	static {
		log.info("setup cooikeManager");
		cookieManager = new NoExpiresCookieManager();
		// ACCEPT_ALL makes the manager store cookies from any host, whatever the request domain.
		cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
		// Setting the default handler makes every HttpURLConnection in the JVM use this manager,
		// so getObject, getObjectInfo and post share one cookie store with each other and with any
		// other code in the process.
		CookieHandler.setDefault(cookieManager);
	}

	/**
	 * 遅延リストをcsvから取得
	 * @param csv csv
	 * @throws Exception 例外
	 */
	public static synchronized void loadDelayList(String csv) throws Exception {
		// Only the first call builds the list; later calls return at once even with different CSV.
		if (delayList == null) {
			delayList = new ArrayList<DelayInfo>();
			// Each row holds a pattern, a dat delay and a subject delay, then an optional dat
			// proxy and an optional subject proxy; a row of pattern,5,10 leaves both proxies null.
			String[][] delaylist = Csv.parse(csv.getBytes());
			for (int i=0;i<delaylist.length;i++) {
				// A non-numeric delay or a row shorter than three fields throws here, and
				// delayList then stays non-null with the rows read so far, so a retry does
				// nothing.
				int datdelay = Integer.parseInt(delaylist[i][1]);
				int subjectdelay = Integer.parseInt(delaylist[i][2]); 
				String datproxy = null;
				if (delaylist[i].length >= 4) {
					datproxy = delaylist[i][3];
				}
				String subjectproxy = null;
				if (delaylist[i].length >= 5) {
					subjectproxy = delaylist[i][4];
				}
				DelayInfo d = new DelayInfo(delaylist[i][0], datdelay, subjectdelay, datproxy,subjectproxy);
				log.info("delay-list="+ d.getUrl() + "," +  d.getDatDelay() + "," + d.getSubjectDelay() + "," + d.getDatProxy() + "," + d.getSubjectProxy());
				delayList.add(d);
			}
		}
	}
	
	/**
	 * datのdelayをurlから取得
	 *
	 * @param url url
	 * @return delay
	 */
	public static int getDatDelay(String url) {
		// Rows are tried in CSV order and the first whose pattern is found in url wins, so row
		// order matters; with no match the delay is 0. loadDelayList must have run first, because
		// delayList starts null.
		int ret = 0;
		for (int i=0;i<delayList.size();i++) {
			DelayInfo d = delayList.get(i);
			Matcher m = d.getUrl().matcher(url);
			if (m.find()) {
				ret = d.getDatDelay();
				break;
			}
		}
		return ret;
	}

	/**
	 * subjectのdelayをurlから取得
	 *
	 * @param url url
	 * @return delay
	 */
	public static int getSubjectDelay(String url) {
		// Uses the same first-match rule as getDatDelay but returns the subject delay, with 0 when
		// nothing matches.
		int ret = 0;
		for (int i=0;i<delayList.size();i++) {
			DelayInfo d = delayList.get(i);
			Matcher m = d.getUrl().matcher(url);
			if (m.find()) {
				ret = d.getSubjectDelay();
				break;
			}
		}
		return ret;
	}
	
	/**
	 * datのhttproxyをurlから取得
	 *
	 * @param url url
	 * @return proxy
	 */
	public static String getDatProxy(String url) {
		// Returns the first matching row's dat proxy, or null when no row matches or that row had
		// fewer than four columns.
		String ret = null;
		for (int i=0;i<delayList.size();i++) {
			DelayInfo d = delayList.get(i);
			Matcher m = d.getUrl().matcher(url);
			if (m.find()) {
				ret = d.getDatProxy();
				break;
			}
		}
		return ret;
	}
	
	/**
	 * subjectのhttproxyをurlから取得
	 *
	 * @param url url
	 * @return proxy
	 */
	public static String getSubjectProxy(String url) {
		// Returns the first matching row's subject proxy, or null when no row matches or that row
		// had fewer than five columns.
		String ret = null;
		for (int i=0;i<delayList.size();i++) {
			DelayInfo d = delayList.get(i);
			Matcher m = d.getUrl().matcher(url);
			if (m.find()) {
				ret = d.getSubjectProxy();
				break;
			}
		}
		return ret;
	}

	/**
	 * debug
	 * 
	 * @throws Exception 例外
	 */
	public void dumpCookie() throws Exception {
		log.info("dumpCookies");
		// Logs, at info level, every URI and then every cookie held in the shared store.
		CookieStore store = cookieManager.getCookieStore();
		List<URI> urilist = store.getURIs();
		log.info("uri count=" + urilist.size());
		for (int i=0;i<urilist.size();i++) {
			log.info("uri=" + urilist.get(i));
		}
		List<HttpCookie> cookies = store.getCookies();
		log.info("cookie count=" + cookies.size());
		for (int i=0;i<cookies.size();i++) {
			HttpCookie cookie = cookies.get(i);
			log.info("Cookie[" + i + "]: "+ cookie);
		}
	}
	

	/**
	 * クッキー削除
	 * 
	 * @param url url
	 */
	public void clearCookie(String url) {
		// A stored URI matches when url starts with its string form: a cookie saved under a host
		// URI is removed for any url beginning with that URI, and all of that URI's cookies go.
		CookieStore store = cookieManager.getCookieStore();
		List<URI> urilist = store.getURIs();
		for (URI u : urilist) {
			String uri = u.toString();
			if (url.indexOf(uri) == 0) {
				List<HttpCookie> clist = store.get(u);
				for (HttpCookie c : clist) {
					store.remove(u, c);
				}
			}
		}
	}

	/**
	 * getHttpConnectTimeout
	 * @return httpConnectTimeout
	 */
	public static int getHttpConnectTimeout() {
		// 0, the default, reaches setConnectTimeout unchanged, and HttpURLConnection treats 0 as
		// no timeout; the same holds for the read timeout.
		return httpConnectTimeout;
	}

	/**
	 * setHttpConnectTimeout
	 * @param httpConnectTimeout タイムアウト
	 */
	public static void setHttpConnectTimeout(int httpConnectTimeout) {
		BaseBean.httpConnectTimeout = httpConnectTimeout;
	}

	/**
	 * getHttpReadTimeout
	 * @return httpReadTimeout タイムアウト
	 */
	public static int getHttpReadTimeout() {
		return httpReadTimeout;
	}

	/**
	 * setHttpReadTimeout
	 * @param httpReadTimeout タイムアウト
	 */
	public static void setHttpReadTimeout(int httpReadTimeout) {
		BaseBean.httpReadTimeout = httpReadTimeout;
	}

	/**
	 * 板タイプを取得
	 *
	 * @param url url
	 * @return bbstype タイプ
	 */
	public static int getBBSType(String url) {
		// The check is a substring test on the whole URL. A URL containing ".machi.to" gives
		// BBSTYPE_MACHI (2), one containing ".livedoor.jp" gives BBSTYPE_LIVEDOOR (3), and
		// anything else gives BBSTYPE_2CH (1).
		int ret = BBSTYPE_2CH;
		if (url.indexOf(".machi.to") >=0) {
			ret = BBSTYPE_MACHI; 
		}
		else if (url.indexOf(".livedoor.jp") >=0) {
			ret = BBSTYPE_LIVEDOOR; 
		}
		return ret;
	}
	/**
	 * lastModified 最終更新?
	 */
	private long lastModified = 0;

	/**
	 * ifModifiedSince 最終読み込み?
	 */
	private long ifModifiedSince = 0;

	/**
	 * range
	 */
	private String range = null;

	/**
	 * responseCode
	 */
	private int responseCode = 0;

	/**
	 * Content-Length
	 */
	private int contentLength = 0;

	/**
	 * Content-Encoding
	 */
	private String enctype = null;
	
	/**
	 * referer
	 */
	private String referer = null;
	/**
	 * location
	 */
	private String location = null;
	/**
	 * followRedirects
	 */
	private boolean followRedirects = true;
	/**
	 * contenttype
	 */
	private String contenttype = null;

	/**
	 * コンストラクタ
	 */
	public BaseBean() {
	}

	/**
	 * getIfModifiedSince
	 * @return ifModifiedSince
	 */
	public long getIfModifiedSince() {
		return ifModifiedSince;
	}

	/**
	 * setIfModifiedSince
	 * @param ifModifiedSince ifModifiedSince
	 */
	public void setIfModifiedSince(long ifModifiedSince) {
		// The value is milliseconds since the epoch; 0 or less means getObject and getObjectInfo
		// send no If-Modified-Since header.
		this.ifModifiedSince = ifModifiedSince;
	}
	
	/**
	 * getRange
	 * @return range
	 */
	public String getRange() {
		return range;
	}

	/**
	 * setRange
	 * @param range range
	 */
	public void setRange(String range) {
		// A range of "1024" makes getObject send "bytes=1024-", which asks for everything from
		// offset 1024 to the end; null sends no range header.
		this.range = range;
	}
	
	/**
	 * setLastModified
	 * @param lastModified lastModified
	 */
	public void setLastModified(long lastModified) {
		// writeCache reads this value to stamp the cache file; each request overwrites it from its
		// Last-Modified header.
		this.lastModified = lastModified;
	}

	/**
	 * getResponseCode
	 * @return responseCode
	 */
	public int getResponseCode() {
		// Each request method records this in its finally block, so it also reflects a request
		// that failed after a status line arrived.
		return responseCode;
	}

	/**
	 * getContentLength
	 * @return  contentLength Content-Length
	 */
	public int getContentLength() {
		return contentLength;
	}

	/**
	 * getContenttype
	 * @return contenttype
	 */
	public String getContenttype() {
		return contenttype;
	}
	
	/**
	 * getEnctype
	 * @return enctype
	 */
	public String getEnctype() {
		return enctype;
	}

	/**
	 * getReferer
	 * @return referer Referer
	 */
	public String getReferer() {
		return referer;
	}

	/**
	 * setReferer
	 * @param referer Referer
	 */
	public void setReferer(String referer) {
		this.referer = referer;
	}
	
	/**
	 * getLocation
	 * @return location
	 */
	public String getLocation() {
		// Only getObject and post set this, from the Location header; getObjectInfo leaves it
		// unchanged.
		return location;
	}
	

	/**
	 * followRedirectsを取得
	 * @return followRedirects
	 */
	public boolean isFollowRedirects() {
		return followRedirects;
	}

	/**
	 * followRedirectsをセット
	 * @param followRedirects followRedirects
	 */
	public void setFollowRedirects(boolean followRedirects) {
		// Only getObject applies this; getObjectInfo and post keep HttpURLConnection's redirect
		// default.
		this.followRedirects = followRedirects;
	}

	/**
	 * 拡張子をURLから切り出し
	 * @param url url
	 * @return 拡張子
	 */
	protected String getExt(String url) {
		// Takes the text after the last dot, lower-cased: "a/b.JPG" gives ".jpg", and a string
		// with no dot gives null. When only an earlier part contains a dot, as in "a.b/c", the
		// result is ".b/c".
		String ret = null;
		int idx = url.lastIndexOf('.');
		if (idx >= 0) {
			ret = url.substring(idx).toLowerCase();
		}
		return ret;
	}
	
	/**
	 * contentをgzip.で展開
	 *
	 * @param is スクリーム
	 * @return コンテント
	 * @throws Exception 例外
	 */
	private byte[] getGZipStream(InputStream is) throws Exception {
		byte[] ret = null;
		GZIPInputStream zis = new GZIPInputStream(is);
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try {
				byte[] buf = new byte[BUFFER_SIZE];
				for(;;) {
					int len = zis.read(buf);
					// read returns -1 at end of stream, which ends the loop.
					if (len > 0) {
						baos.write(buf,0,len);
					}
					else {
						break;
					}
				}
			} finally {
				baos.close();
				// ByteArrayOutputStream.close has no effect, so toByteArray still returns
				// everything written, even when read threw.
				ret = baos.toByteArray();
			}
		} finally {
			// Closing the GZIPInputStream also closes the stream it wraps.
			zis.close();
		}
		return ret;
	}

	/**
	 * inputstreamからcontent取得
	 * @param is スクリーム
	 * @return コンテント
	 * @throws Exception 例外
	 */
	public byte[] getStream(InputStream is) throws Exception {
		// Reads until end of stream without closing is; the caller owns and closes it.
		byte[] ret = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			byte[] buf = new byte[BUFFER_SIZE];
			for(;;) {
				int len = is.read(buf);
				if (len > 0) {
					baos.write(buf,0,len);
				}
				else {
					break;
				}
			}
		} finally {
			baos.close();
			ret = baos.toByteArray();
		}
		return ret;
	}

	/**
	 * urlをgetする
	 * 
	 * @param url url
	 * @param gzflg true=gzip 指定する
	 * @return content
	 * @throws Exception 例外
	 */
	public byte[] getObject(String url,boolean gzflg) throws Exception {
		byte[] ret = null;
		log.info("getObject(" + url + ")");
		URL u = new URL(url);
		HttpURLConnection conn = (HttpURLConnection)u.openConnection();
		try {
			conn.setInstanceFollowRedirects(followRedirects);
			log.debug("followRedirects=" + followRedirects);
			conn.setConnectTimeout(getHttpConnectTimeout());
			conn.setReadTimeout(getHttpReadTimeout());
			conn.addRequestProperty("Accept", "*/*");
			conn.addRequestProperty("Accept-Language", "ja");
			log.debug("getObject Referer=" + referer);
			if (referer != null) {
				conn.setRequestProperty("Referer", referer);
			}
			if (gzflg) {
				conn.addRequestProperty("Accept-Encoding", "gzip");
			}
			// An ifModifiedSince of 0 or less sends no conditional header, so the full body is
			// requested.
			if (getIfModifiedSince() > 0) {
				conn.setIfModifiedSince(getIfModifiedSince());
			}
			if (getRange() != null) {
				conn.addRequestProperty("range", "bytes=" + getRange() + "-");
			}
			conn.addRequestProperty("User-Agent", USER_AGENT);
			conn.setRequestMethod("GET");
			conn.connect();
			// The header values are stored on the instance before the body is read, so the getters
			// describe this response even when reading the body fails.
			contentLength = conn.getContentLength();
			enctype = conn.getContentEncoding();
			log.debug("" + contentLength + "," + enctype);
			contenttype = conn.getContentType();
			log.debug("contenttype=" + contenttype);
			lastModified = conn.getLastModified();
			location = conn.getHeaderField("location");
			InputStream is = conn.getInputStream();
			try {
				// gzipなら解凍
				if ("gzip".equals(enctype)) {
					// The body is decoded only when the response's Content-Encoding is exactly
					// "gzip"; otherwise the raw bytes are returned.
					ret = getGZipStream(is);
				}
				else {
					ret = getStream(is);
				}
			} finally {
				is.close();
			}
		} catch (IOException e) {
			log.info("response code=" + conn.getResponseCode());
			// A 416 response means the requested range start lies beyond the resource, so the
			// error is absorbed and null is returned; any other IOException propagates.
			if (conn.getResponseCode() != 416) {
				throw e;
			}
		} finally {
			responseCode = conn.getResponseCode();
			// A 304 response means unchanged since ifModifiedSince, and null is returned instead
			// of any body bytes.
			if (responseCode==HttpURLConnection.HTTP_NOT_MODIFIED) {
				ret = null;
			}
			log.debug("responseCode=" + responseCode);
			conn.disconnect();
		}
		return ret;
	}

	/**
	 * urlをgetする
	 * 
	 * @param url url
	 * @param gzflg true==gzip 指定する
	 * @throws Exception 例外
	 */
	public void getObjectInfo(String url,boolean gzflg) throws Exception {
		// Sends the same headers as getObject but uses HEAD, so only contentLength, enctype,
		// contenttype, lastModified and responseCode are updated and no body is read.
		log.info("getObjectInfo(" + url + ")");
		URL u = new URL(url);
		HttpURLConnection conn = (HttpURLConnection)u.openConnection();
		try {
			conn.setConnectTimeout(getHttpConnectTimeout());
			conn.setReadTimeout(getHttpReadTimeout());
			conn.addRequestProperty("Accept", "*/*");
			conn.addRequestProperty("Accept-Language", "ja");
			if (gzflg) {
				conn.addRequestProperty("Accept-Encoding", "gzip");
			}
			if (referer != null) {
				log.debug("getObjectInfo Referer=" + referer);
				conn.setRequestProperty("Referer", referer);
			}
			if (getIfModifiedSince() > 0) {
				conn.setIfModifiedSince(getIfModifiedSince());
			}
			if (getRange() != null) {
				conn.addRequestProperty("range", "bytes=" + getRange() + "-");
			}
			conn.addRequestProperty("User-Agent", USER_AGENT);
			conn.setRequestMethod("HEAD");
			conn.connect();
			contentLength = conn.getContentLength();
			enctype = conn.getContentEncoding();
			contenttype = conn.getContentType();
			log.debug("contenttype=" + contenttype);
			lastModified = conn.getLastModified();
		} finally {
			responseCode = conn.getResponseCode();
			log.debug("responseCode=" + responseCode);
			conn.disconnect();
		}
	}

	/**
	 * lastModifiedを取得
	 * @return lastModified
	 */
	public long getLastModified() {
		return lastModified;
	}

	/**
	 * 文字列置換
	 * 
	 * @param str 文字列
	 * @param src 置換元文字列
	 * @param dst 置換先文字列
	 * @return 置換後文字列
	 */
	public String replaceAll(String str, String src, String dst) {
		// For ("a&nbsp;b&nbsp;", "&nbsp;", " "), matches are found at 1 and 8, copying "a" and "b"
		// with a space after each, giving "a b ". Matching is literal, unlike String.replaceAll.
		StringBuffer ret = new StringBuffer();
		int idx0 = 0;
		for(;;) {
			int idx = str.indexOf(src,idx0);
			if (idx >= 0) {
				ret.append(str.substring(idx0,idx));
				ret.append(dst);
				idx0 = idx + src.length();
			}
			else {
				ret.append(str.substring(idx0));
				break;
			}
		}
		return ret.toString();
	}

	/**
	 * &nbsp;などを文字にする
	 * @param s string
	 * @return  置換後文字列
	 */
	public String convertAmp(String s) {
		String str = s;
		// These entities are replaced before unescapeHtml runs, so they get the characters listed
		// here instead of the standard mappings; &nbsp; becomes a plain space.
		str = replaceAll(str,"&nbsp;"," ");
		str = replaceAll(str,"&hearts;","\ue68d");
		str = replaceAll(str,"&spades;","\ue68e");
		str = replaceAll(str,"&diams;","\ue68f");
		str = replaceAll(str,"&clubs;","\ue690");
		str = replaceAll(str,"&copy;","\ue731");
		str = replaceAll(str,"&reg;","\ue736");
		str = replaceAll(str,"&trade;","\ue732");
		str = replaceAll(str,"&bull;","\uff65");
		str = replaceAll(str,"&harr;","\ue73c");
		str = replaceAll(str,"&crarr;","\ue6da");
		// Any entity left after the replacements above, such as &amp;, is decoded by unescapeHtml.
		return StringEscapeUtils.unescapeHtml(str);
	}
	
	/**
	 * mediaのcacheを取得
	 * @return mediaCache
	 */
	public static String getMediaCache() {
		return mediaCache;
	}

	/**
	 * mediaCacheを設定
	 * @param mediaCache mediaCache
	 */
	public static void setMediaCache(String mediaCache) {
		BaseBean.mediaCache = mediaCache;
	}

	/**
	 * 動画データ保管フォルダのPATH
	 * @param path ベースpath
	 * @param utn uid
	 * @return path
	 */
	public String getMediaPath(String path,String utn) {
		// path is joined without a separator, so it must end with one: "/app/" with utn "u1" gives
		// "/app/WEB-INF/media/u1". A non-empty mediaCache replaces the base folder.
		String basepath = path + "WEB-INF" + File.separator + "media";
		String p = getMediaCache();
		if (p != null && p.length() > 0) {
			basepath = p;
		}
		File folder = new File(basepath);
		if (!folder.exists()) {
    		// A failed mkdirs is only logged, and the path is still returned.
    		if (!folder.mkdirs()) {
    			log.error("cannot create folder " + folder.getPath());
    		}
		}
		String userpath = basepath + File.separator + utn;
		File ufolder = new File(userpath);
		if (!ufolder.exists()) {
    		if (!ufolder.mkdirs()) {
    			log.error("cannot create folder " + ufolder.getPath());
    		}
		}
		return userpath;
	}

	/**
	 * ニコ動のurlをyoutubeのurlに変換
	 * @param url ニコ動のurl
	 * @return youtubeのurl
	 */
	public String convertNicovideo(String url) {
		// A null URL, or one matching neither form, returns null.
		if (url == null) {
			return null;
		}
		if (url.indexOf("nicovideo.jp/watch?v=ut") >= 0) {
			return url.replace("nicovideo.jp/watch?v=ut","youtube.com/watch?v=");
		}
		if (url.indexOf("nicovideo.jp/watch/ut") >= 0) {
			// replaceAll treats its first argument as a regex, where each dot matches any
			// character; "nicovideo.jp/watch/utABC" becomes "youtube.com/watch?v=ABC".
			return url.replaceAll("nicovideo.jp/watch/ut","youtube.com/watch?v=");
		}
		return null;
	}

	/**
	 * urlをpostする
	 * @param url url
	 * @param data post対象
	 * @return content
	 * @throws Exception 例外
	 */
	public byte[] post(String url,String data) throws Exception {
		byte[] ret = null;
		log.info("getObject(" + url + ")");
		URL u = new URL(url);
		// Proxy.NO_PROXY makes the post connect directly, bypassing any proxy set in system
		// properties.
		HttpURLConnection conn = (HttpURLConnection)u.openConnection(Proxy.NO_PROXY);
		try {
			conn.setConnectTimeout(getHttpConnectTimeout());
			conn.setReadTimeout(getHttpReadTimeout());
			conn.addRequestProperty("Accept", "*/*");
			conn.addRequestProperty("Accept-Language", "ja");
			conn.addRequestProperty("Connection", "close");
			conn.addRequestProperty("User-Agent", USER_AGENT);
			conn.setRequestMethod("POST");
			if (referer != null) {
				conn.setRequestProperty("Referer", referer);
			}
			conn.setDoOutput(true);
			// getOutputStream opens the connection, so the connect call below has no further
			// effect. The body is encoded as MS932.
			OutputStream os = conn.getOutputStream();
			try {
				os.write(data.getBytes("ms932"));
			} finally {
				os.close();
			}
			conn.connect();
			contentLength = conn.getContentLength();
			enctype = conn.getContentEncoding();
			log.debug("" + contentLength + "," + enctype);
			contenttype = conn.getContentType();
			log.debug("contenttype=" + contenttype);
			lastModified = conn.getLastModified();
			location = conn.getHeaderField("location");
			InputStream is = conn.getInputStream();
			try {
				// Unlike getObject, the body is returned as received, without gzip decoding.
				ret = getStream(is);
			} finally {
				is.close();
			}
		} finally {
			responseCode = conn.getResponseCode();
			if (responseCode==HttpURLConnection.HTTP_NOT_MODIFIED) {
				ret = null;
			}
			log.debug("responseCode=" + responseCode);
			conn.disconnect();
		}
		return ret;
	}

	/**
	 * cache file nameを取得
	 * @param url url
	 * @param path path
	 * @return cache filename
	 */
	public String getCacheFileName(String url,String path) {
		// Returns null here; readCache and writeCache use whatever this returns as the cache file
		// path.
		return null;
	}

	/**
	 * cacheからの読み込み
	 *
	 * @param url	url
	 * @param path	path
	 * @return	data	スレッド格納してるbyte
	 * @throws Exception 例外
	 */
	public byte[] readCache(String url,String path) throws Exception {
		byte[] ret = null;
		File f = new File(getCacheFileName(url,path));
		if (f.exists()) {
			FileInputStream is = new FileInputStream(f);
			try {
				// For a local file, available() gives the remaining size, which sets the array
				// length.
				int length = is.available();
				ret = new byte[length];
				// read may return fewer bytes than asked, so the loop continues until the array is
				// full or end of file.
				for (int idx = 0;idx < length;) {
					int len = is.read(ret,idx,length - idx);
					if (len < 0) {
						break;
					}
					idx += len;
				}
			} finally {
				is.close();
			}
		}
		return ret;
	}

	/**
	 * cache&存在しないフォルダ作成
	 *
	 * @param url	url
	 * @param obj	obj
	 * @param path	path
	 * @throws Exception 例外
	 */
	protected synchronized void writeCache(String url,byte[] obj,String path) throws Exception {
		// null==書くな
		if (obj == null) {
			// A null body, such as getObject's result for 304 or 416, leaves any existing cache
			// file untouched.
			return;
		}
		
		String cachefile = getCacheFileName(url,path);
	    // フォルダ作成
	    int idx = cachefile.lastIndexOf('/');
	    // Only '/' is searched for the folder part, so "c/d/e.dat" creates "c/d" before the file
	    // is written.
	    if (idx >= 0) {
	    	String folder = cachefile.substring(0,idx);
	    	File f = new File(folder);
	    	if (!f.exists()) {
	    		// If the folder cannot be created, the failure is logged here and the
	    		// FileOutputStream below then throws.
	    		if (!f.mkdirs()) {
	    			log.error("cannot create folder " + f.getPath());
	    		}
	    		log.debug("created cache folder=" + folder);
	    	}
	    }

	    // cache
	    log.info("cache=" + cachefile);
	    File f = new File(cachefile);
	    // An existing cache file is truncated and replaced by obj.
	    FileOutputStream os = new FileOutputStream(f);
	    try {
	    	os.write(obj);
	    } finally {
	    	os.close();
	    }

	    // The file's modification time is set to the Last-Modified value from this instance's
	    // latest request; when that value is 0 the file keeps its write time.
	    if (getLastModified() > 0) {
		    if (!f.setLastModified(getLastModified())) {
				log.error("setLastModified fail " + f.getAbsolutePath());
		    }
	    }
	}
}
