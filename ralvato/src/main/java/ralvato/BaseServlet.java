/*
 * Reads server settings once and shares them through static fields and the static setters of other
 * beans, then gives subclasses a common request path. init takes each setting from an XML file
 * named by the context parameter "config-path" when that file exists, and otherwise from servlet
 * context init parameters. It fills timeouts, cache folders, media limits, reject-URL patterns,
 * delay and jam lists, owner IDs, a settings summary and a server list. doGet and doPost accept
 * only requests whose User-Agent contains "DoCoMo", open a session, echo its id in a "jsessionid"
 * header and hand control to doAction. sendLargeObject lets subclasses serve payloads over 128 KB
 * one block per request, keeping the whole payload in the session between calls.
 */
package ralvato;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.jxpath.JXPathContext;
import org.apache.commons.jxpath.JXPathNotFoundException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;

/**
 * サーブレット基底クラスです.
 */
public abstract class BaseServlet extends HttpServlet {

    private static final long serialVersionUID = -8298617803246772416L;

	/**
	 * ログです.
	 */
	private static Log log = LogFactory.getLog(BaseServlet.class);

	/**
	 * 大きいオブジェクトのブロックサイズです.
	 */
	private static final int LARGE_OBJECT_BLOCK_SIZE = 128 * 1024;
	
	/**
	 * 1KB
	 */
	private static final int KB = 1024;

	/**
	 * initが完了したらtrueが設定されます.
	 */
	private static boolean initialized = false;

	/**
	 * 接続拒否したいURL群です.<br>
	 * 正規表現のパターンです.
	 * 
	 */
	private static ArrayList<Pattern> rejectURL = null;

	/**
	 * 案内板の配列です.
	 */
	private static String[][] jamlist = null;
	
	/**
	 * Holds the trimmed values of the comma-separated "owner-utn" parameter, or an empty array
	 * when that parameter is absent, in which case isOwner matches nothing.
	 */
	private static String[] ownerUTN = null;
	
	/**
	 * オーナーのUTNを取得します.
	 * 
	 * @return　オーナーのUTN
	 */
	@edu.umd.cs.findbugs.annotations.SuppressWarnings
	public static String[] getOwnerUTN(){
		return ownerUTN;
	}

	/**
	 * オーナーのUTNを設定します.
	 * 
	 * @param ownerUTN オーナーのUTN
	 */
	@edu.umd.cs.findbugs.annotations.SuppressWarnings
	public static void setOwnerUTN(String[] ownerUTN) {
		BaseServlet.ownerUTN = ownerUTN;
	}

	/**
	 * ブロック番号を取得します.<br>
	 * ブロック番号はHTTPのリクエストパラメータ"blk"です.<br>
	 * 
	 * @param req HTTPのリクエストオペレーションです.
	 * @return ブロック番号を示す文字列です.nullの場合もあります.
	 */
	protected String getBlockNo(HttpServletRequest req) {

		// Returns null when the parameter is absent, and sendLargeObject treats that as the first
		// request of a block sequence.
		String block = req.getParameter("blk");
		return block;
	}

	/**
	 * 大きいオブジェクトを返します.<br>
	 * 
	 * オブジェクトが1ブロック(128KB)以下の場合はそのまま返します.<br>
	 * 1ブロックを超える場合は、初回の問い合わせでオブジェクトをセッションに保持し、
	 * リクエストパラメータ"blk"で指定されたブロックを返します.<br>
	 * 次のブロックがある場合は、レスポンスヘッダ"blk"に次のブロック番号を設定します.<br>
	 * 
	 * @param req リクエストオペレーションです.
	 * @param res レスポンスオペレーションです.
	 * @param obj 送りだすべきオブジェクトです.
	 * @throws Exception 例外です.
	 */
	protected void sendLargeObject(HttpServletRequest req, HttpServletResponse res, byte[] obj) throws Exception {

		int max = LARGE_OBJECT_BLOCK_SIZE;

		// A payload of at most 131072 bytes is written in one response and leaves the session
		// untouched.
		if ((obj != null) && (obj.length <= max)) {

			// 大きいオブジェクトでない場合
			OutputStream os = res.getOutputStream();
			try {
				os.write(obj);
			} finally {
				os.close();
			}

		}

		else {

			// 大きいオブジェクトである場合
			HttpSession session = req.getSession(true);
			// The session id goes into a header so the client can send it back on later block
			// requests and reach the same stored payload.
			res.setHeader("jsessionid", session.getId());

			String block = getBlockNo(req);
			log.info("request-block-no=" + block);

			// blk stays 0 on the first request, so the first response carries block 0; a
			// non-numeric "blk" makes parseInt throw, and doGet turns that into a 404.
			int blk = 0;
			if (block == null) {

				// 初回の問い合わせである場合
				LargeObject largeObj = new LargeObject();
				largeObj.setObj(obj);

				// The payload is stored under "lobj" only on the first request; later requests
				// serve the stored copy and ignore the obj argument.
				session.setAttribute("lobj", largeObj);

			} else {

				// 2回以降の問い合わせである場合
				blk = Integer.parseInt(block);

			}

			LargeObject largeObj = (LargeObject) session.getAttribute("lobj");
			byte[] lobj = largeObj.getObj();
			int nextblock = blk + 1;
			// Example for a 300000-byte payload: block 0 sends bytes 0 to 131071 with header
			// blk=1, and block 1 sends 131072 to 262143 with blk=2. Block 2 finds 3 * 131072 =
			// 393216 not below 300000, so it removes "lobj" and sends the last 37856 bytes.
			if ((nextblock * max) < lobj.length) {

				// 次回の問い合わせがありそうなので、クライアントにブロック番号を送る
				res.setHeader("blk", Integer.toString(nextblock));

			} else {

				// 次回の問い合わせはなさそうなので、セッションからlobjを削除
				session.removeAttribute("lobj");

			}

			OutputStream os = res.getOutputStream();
			try {

				int len = max;
				// Only the last block is shorter than max; its length is whatever remains past blk
				// * max, such as the 37856 bytes in the example above.
				if ((blk * max) + max > lobj.length) {

					len = lobj.length - (blk * max);

				}

				os.write(lobj, (blk * max), len);

			} finally {

				os.close();

			}

		}
	}

	/**
	 * 接続拒否したいURL群を取得初期化します.<br>
	 * 一度のみ実行されます.
	 * 
	 * @param config JXPathコンテキストです.
	 * @param scon サーブレットコンテキストです.
	 */
	@edu.umd.cs.findbugs.annotations.SuppressWarnings
	private void loadRejectURL(JXPathContext config, ServletContext scon) {
		// The null check makes this a one-time load, and the list is created before the parameter
		// is read, so with no "reject-url" it stays empty and nothing is rejected.
		if (rejectURL == null) {
			rejectURL = new ArrayList<Pattern>();

			// 接続拒否URLを取得する
			String rejecturl = getInitParam("reject-url", config, scon);
			if (rejecturl != null) {
				// Each non-blank line is one regular expression; an invalid one throws
				// PatternSyntaxException, which makes init fail.
				String[] urls = rejecturl.split("\n");
				for (int i = 0; i < urls.length; i++) {
					String u = urls[i].trim();
					if (u.length() == 0) {
						continue;
					}
					log.info("reject-url=" + u);
					Pattern p = Pattern.compile(u);
					rejectURL.add(p);
				}
			}
		}
	}

	/**
	 * csvデータの各行の前後の空白と空行を除いて返します.<br>
	 * 
	 * @param list　csvデータです.
	 * @return　空白を除いたcsvデータです.
	 */
	private String trimCsv(String list) {
		StringBuilder sb = new StringBuilder();
					
		// Example: the lines "  a,b ", "" and " c " become "a,b\nc\n"; every kept line ends with a
		// newline, and all-blank input yields an empty string.
		String[] jams = list.split("\n");
		for(int i=0; i < jams.length; i++){
			String line = jams[i].trim();
			if (line.length() == 0) {
				continue;
			}
			sb.append(line);
			sb.append('\n');
		}
		
		return sb.toString();
	}

	/**
	 * 案内板リストを取得初期化します.<br>
	 * 一度のみ実行されます.
	 * 
	 * @param config JXPathコンテキストです.
	 * @param scon サーブレットコンテキストです.
	 * @throws Exception　例外です.
	 */
	private synchronized void loadJamList(JXPathContext config, ServletContext scon) throws Exception {

		// Loads only while jamlist is null; with no "jam-list" parameter jamlist stays null, and
		// getJamlist then returns null.
		if (jamlist == null) {
			// 案内板リストを読み込む
			String list = getInitParam("jam-list", config, scon);
			if (list != null) {
			
				String csv = trimCsv(list);
				// Each CSV row becomes one String array, and the rows are handled in file order
				// because a one-column row changes the target of the rows after it.
				jamlist = Csv.parse(csv.getBytes());

				// The default target is the real path of "/w2ch_client", and rows before any
				// one-column row apply to it.
				JamBean jambean = new JamBean(scon.getRealPath("/w2ch_client"));
				jambean.load();
				jambean.setupAppName();
				
				JamListBean jamlistbean = new JamListBean();
				for (int i = 0; i < jamlist.length; i++) {
					// A one-column row names a folder under the web root; a new JamBean is made
					// for it, loaded and set up before later rows use it.
					if (jamlist[i].length == 1) {
						jambean = new JamBean(scon.getRealPath("/" + jamlist[i][0]));
						jambean.load();
						jambean.setupAppName();
					} else {
						
						// Other rows need an integer first column; a non-numeric value throws
						// NumberFormatException and makes init fail.
						int spsize = Integer.parseInt(jamlist[i][0]);
						String ssize = jamlist[i][1];
						
						// Two jams are made per row from the same size values: one under the name
						// from getJamname with true, and one with "nsd" prefixed and false.
						String jamname = jamlistbean.getJamname(jamlist[i]);
						jambean.makeJam(jamname, ssize, Integer.toString(spsize), true);
						
						jamname = "nsd" + jamlistbean.getJamname(jamlist[i]);
						jambean.makeJam(jamname, ssize, Integer.toString(spsize), false);
						
					}
				}
				
			}
		}
	}

	/**
	 * 指定したURLが拒否したいURL群のどれかに該当するかを判定します.
	 * @param url 拒否したいURL群のどれかに該当するかを判定調査したいURLです.
	 * @return trueの場合指定したURLが拒否したいURL群のどれかに該当しています.
	 */
	protected boolean isRejectURL(String url) {

		// Needs loadRejectURL to have run so that rejectURL exists. find() matches anywhere in the
		// URL, so the pattern "abc" hits "/x/abc/y", and the first hit ends the scan.
		boolean ret = false;
		for (int i = 0; i < rejectURL.size(); i++) {

			Pattern u = rejectURL.get(i);
			Matcher m = u.matcher(url);
			if (m.find()) {
				ret = true;
				break;
			}
		}

		return ret;
	}

	/**
	 * 指定したレスポンスオペレーション・URLが拒否したいURL群のどれかに該当したときに
	 * レスポンスオペレーションに拒否メッセージを書き込みます.
	 * @param res レスポンスオペレーションです.
	 * @param url 拒否したいURL群のどれかに該当するかを判定調査したいURLです.
	 * @return trueの場合拒否したいURL群のどれかに該当していません（指定したURLを受付可能）.
	 * @throws Exception 例外です.
	 */
	protected boolean checkRejectURL(HttpServletResponse res, String url) throws Exception {

		boolean ret = true;
		// A null URL is never tested and always counts as accepted.
		if ((url != null) && isRejectURL(url)) {

			// A rejected request gets status 400 and a fixed plain-text message in windows-31j;
			// the writer is then closed, so callers should stop when this returns false.
			res.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			res.setContentType("text/plain;charset=windows-31j");

			PrintWriter out = res.getWriter();
			try {

				out.println("この板は規制対象です。別の中間鯖を利用してください。");

			} finally {

				out.close();
			}

			ret = false;
		}

		return ret;
	}

	/**
	 * サーバ設定情報を返します.<br>
	 * 
	 * 
	 * @param path サーバ設定ファイルのパスです.<br>
	 * @return JXPathコンテキストです.ただしファイルがない場合はnullを返します.
	 * @throws Exception 例外です.
	 */
	private JXPathContext getW2ChConfig(String path) throws Exception {

		// サーバ設定情報ファイル存在確認
		File config = new File(path);
		// An absent file returns null, and getInitParam then reads servlet context parameters
		// only.
		if (config.exists() == true) {

			// サーバ設定情報ファイルが存在する場合
			DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = dbfactory.newDocumentBuilder();
			// The DOM is wrapped in a JXPathContext so that getInitParam can read settings by
			// XPath.
			Document doc = builder.parse(new File(path));

			JXPathContext context = JXPathContext.newContext(doc);

			return context;

		}
		// サーバ設定情報ファイルが存在しない場合はサーブレットコンテキストの初期化パラメータを利用する
		return null;

	}

	/**
	 * サーバ設定情報、もしくはサーブレットコンテキストから初期化パラメータを取得して返します.<br>
	 * 指定したパラメータ名が存在しない場合nullを返します.
	 * 
	 * @param pname　初期化パラメータ名です.
	 * @param config JXPathコンテキストです.
	 * @param scon サーブレットコンテキストです.
	 * @return サーバ設定情報、もしくはサーブレットコンテキストから取得した初期化パラメータです.
	 */
	private String getInitParam(String pname, JXPathContext config, ServletContext scon) {

		String value = null;
		if (config != null) {
			try {

				// Looks up the context-param whose param-name equals pname; for example,
				// "dat-cache" reads
				// //w2ch-config/context-param[param-name='dat-cache']/param-value.
				value = ((String) config.getValue("//w2ch-config/context-param[param-name='" + pname
						+ "']/param-value"));

			} catch (JXPathNotFoundException e) {
				// A missing entry only logs a warning and leaves value null for the fallback
				// below.
				log.warn(e.getMessage());
			}
		}
		if (value == null) {
			// A value in the config file wins; the servlet context parameter is used only when the
			// file is absent or lacks the entry.
			value = scon.getInitParameter(pname);
		}

		return value;
	}

	/**
	 * Holds the HTML summary built by setSettingInfo during init; it is null until init has run.
	 */
	private static String settingInfo = null;

	public static String getSettingInfo() {
		return settingInfo;
	}

	private void setSettingInfo(JXPathContext config, ServletContext scon) {
		String reject = getInitParam("reject-url", config, scon);

		String setting = "規制板&nbsp;:&nbsp;";
		if (reject == null) {
			setting += "特にありません<br>";
		} else {
			// Reject lines are joined with commas, so "a\nb" shows as "a,b"; the media size shown
			// is the raw KB figure, not the byte value given to MediaBean.
			setting += reject.replaceAll("\n", ",") + "<br>";
		}
		setting += "最大動画サイズ&nbsp;:&nbsp;" + getInitParam("media-file-size", config, scon) + "KB<br>";
		setting += "動画変換間隔&nbsp;:&nbsp;" + getInitParam("media-convert-interval", config, scon) + "ms<br>";

		settingInfo = setting;
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see javax.servlet.GenericServlet#init()
	 */
	@Override
	public void init() throws ServletException {

		log.info("init start.");
		super.init();
		try {
			// initialized is static, so the settings load once for all subclasses. It is set only
			// after the whole block succeeds, so a failed init leaves it false and the next init
			// tries again.
			if (initialized == false) {

				// サーブレットコンテキストを取得する
				ServletContext scon = getServletConfig().getServletContext();

				// サーバ設定情報を取得する
				String configpath = scon.getInitParameter("config-path");
				// configpath can come only from the servlet context, because the config file has
				// not been read yet.
				JXPathContext config = getW2ChConfig(configpath);
				log.info("config-path=" + configpath);
				
				//サーバ名
				BaseBean.setServerName( getInitParam("server-name", config, scon) );
				
				// キャッシュフォルダを取得
				BaseBean.setSubjectCache(getInitParam("subject-cache", config, scon));
				BaseBean.setDatCache(getInitParam("dat-cache", config, scon));
				BaseBean.setMediaCache(getInitParam("media-cache", config, scon));

				// HTTPコネクションタイムアウト値(ms)
				String connectTimeout = getInitParam("http-connect-timeout", config, scon);
				// HTTPリードタイムアウト値(ms)
				String readTimeout = getInitParam("http-read-timeout", config, scon);

				log.info("http-connect-timeout=" + connectTimeout);
				log.info("http-read-timeout=" + readTimeout);

				// These numeric settings have no defaults: a missing or non-numeric value makes
				// parseInt throw, and init fails with ServletException.
				BaseBean.setHttpConnectTimeout(Integer.parseInt(connectTimeout));
				BaseBean.setHttpReadTimeout(Integer.parseInt(readTimeout) );

				BaseBean.setDatCacheSearchLimit(Integer.parseInt(getInitParam("dat-cache-search-limit", config,
						scon)));
				
				BaseBean.setTimerInterval( Integer.parseInt( getInitParam("timer-interval", config, scon)));
				
				MediaBean.setFfmpegPath(getInitParam("ffmpeg-path", config, scon));
				log.info("ffmpeg-path=" + MediaBean.getFfmpegPath());

				MediaBean.setFfmpegOptions(getInitParam("ffmpeg-options", config, scon));
				log.info("ffmpeg-options=" + MediaBean.getFfmpegOptions());

				MediaBean.setVideoBitrateUnit(Integer.parseInt(getInitParam("ffmpeg-b", config, scon)));
				log.info("ffmpeg-b=" + MediaBean.getVideoBitrateUnit());

				MediaBean.setAudioBitrateUnit( Integer.parseInt(getInitParam("ffmpeg-ab", config, scon)));
				log.info("ffmpeg-ab=" + MediaBean.getAudioBitrateUnit());

				// The parameter is in kilobytes; for example, 500 becomes 500 * 1024 = 512000
				// bytes.
				MediaBean.setMaxMediaSize(Integer.parseInt(getInitParam("media-file-size", config, scon)) * KB);
				log.info("media-file-size=" + MediaBean.getMaxMediaSize());

				MediaBean.setMediaConvertInterval(Integer.parseInt(getInitParam("media-convert-interval", config,
						scon)));
				log.info("media-convert-interval=" + MediaBean.getMediaConvertInterval());

				MediaBean.setMediaConvertTimeout(Integer.parseInt(getInitParam("media-convert-timeout", config,
						scon)));
				log.info("media-convert-timeout=" + MediaBean.getMediaConvertTimeout());

				// Reject patterns are loaded here so that checkRejectURL works once requests
				// arrive.
				loadRejectURL(config, scon);
				
				// 待ち時間リストを取得する
				String list = getInitParam("delay-list", config, scon);
				if (list != null) {
					
					String csv = trimCsv(list);
					BaseBean.loadDelayList(csv);
					
				}

				// 案内板リストを取得する
				loadJamList(config, scon);

				// オーナーのUTN
				String ownerUTN = getInitParam("owner-utn", config, scon);
				
				// Example: " A, B" yields {"A","B"} after trimming, and a missing parameter yields
				// an empty array.
				String[] utnlist = (ownerUTN == null) ? new String[0] : ownerUTN.split(",");
				for(int i=0; i<utnlist.length; i++){
					utnlist[i] = utnlist[i].trim();
					log.info("ownerutn=" + utnlist[i]);
					
				}
				
				setOwnerUTN(utnlist);
				
				// サーバ設定内容の取得
				setSettingInfo(config, scon);
				
				// w2ch_serverリストを初期化する
				String serverlist = getInitParam("w2ch-server-list", config, scon);
				if( serverlist != null ){
					
					String csv = trimCsv( serverlist );					
					// Server list rows go through Csv, so lines starting with '#' are skipped.
					ServerListUtil.setServerList( Csv.parse(csv.getBytes()) );
					
				}
				
			}
			// Reached only when no step above threw.
			initialized = true;

		} catch (Exception ex) {

			ex.printStackTrace();
			// 設定が途中までのままでは動かさない
			throw new ServletException(ex);

		}

		log.info("init finish.");
	}

	public static boolean isOwner(String utn){
		boolean ret = false;
		// Compares exactly and case-sensitively against each owner UTN set by init; an empty list
		// gives false.
		for(int i=0; i<getOwnerUTN().length; i++){
			
			if(utn.equals(ownerUTN[i])){
				
				ret = true;
				break;
				
			}
			
		}
		return ret;
	}
	
	/**
	 * User-Agentに"DoCoMo"が含まれるか判定します.
	 * 
	 * @param request リクエストオペレーションです.
	 * @return trueの場合User-Agentに"DoCoMo"が含まれています.
	 */
	public boolean checkDoCoMo(HttpServletRequest request){
	
		boolean ret = false;
		
		String agent = request.getHeader("user-agent");
		log.info("User-Agent=" + agent);
		
		// The match is case-sensitive and may fall anywhere in the header; a missing header counts
		// as no match.
		if(agent != null && agent.indexOf("DoCoMo")>=0){
			ret = true;
		}
		
		return ret;
	}
	
	/**
	 * User-Agentを確認し、子クラスの処理を実行します.
	 * 
	 * @param req リクエストオペレーションです.
	 * @param res レスポンスオペレーションです.
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {

		// ログを出力開始する
		String url = req.getRemoteHost() + ":" + req.getContextPath() + req.getServletPath()
				+ ":" + req.getQueryString() + " start.";
		log.info(url);
		log.info("heap size=" + Runtime.getRuntime().freeMemory()
				+ "/" + Runtime.getRuntime().totalMemory());

		// Requests from other agents get 404, and doAction is never called for them.
		if(checkDoCoMo(req)){
			
			try {
				
				HttpSession session = req.getSession(true);
				// Every accepted request gets a session, and its id goes into the "jsessionid"
				// header before doAction writes anything.
				res.setHeader("jsessionid", session.getId());
				
				// 子クラスの処理を実行する
				doAction(req, res);
				
			} catch (Throwable e) { 
				
				// エラーログ
				log.error(
						req.getRemoteHost() + ":" + req.getContextPath() + req.getServletPath() + ":" + req.getQueryString()
								+ " failed.");
				e.printStackTrace();
				log.error(e.getMessage(), e);
				
				// Any Throwable from doAction becomes a 404: if nothing has been sent yet, the
				// status is set and the exception message is written as the body.
				if (!res.isCommitted()) {
					
					res.setStatus(HttpServletResponse.SC_NOT_FOUND);
					PrintWriter out = res.getWriter();
					try {
	
						out.println(e.getMessage());
					} finally {
						out.close();
					}
				}
				
				// sendError runs only if the response is still uncommitted after that write
				// attempt.
				if (!res.isCommitted()) {
					res.sendError(HttpServletResponse.SC_NOT_FOUND);
				}
			}
			
		}else{
			
			log.error("Bad User-Agent:" + req.getHeader("user-agent"));
			res.sendError(HttpServletResponse.SC_NOT_FOUND);
		}

		// ログを出力終了する
		log.info(
				req.getRemoteHost() + ":" + req.getContextPath() + req.getServletPath() + ":" + req.getQueryString()
						+ " finish.");
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse)
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		
		// POST is handled exactly like GET, including the User-Agent check.
		doGet(req, res);
		
	}

	/**
	 * 子クラスの処理です.
	 * 
	 * @param req リクエストオペレーションです.
	 * @param res レスポンスオペレーションです.
	 * @throws Exception 例外です.
	 */
	protected abstract void doAction(HttpServletRequest req, HttpServletResponse res) throws Exception;

	/* (非 Javadoc)
	 * @see javax.servlet.http.HttpServlet#doHead(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void doHead(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		
		// HttpServlet's doHead runs doGet with the body discarded, so HEAD requests pass through
		// the same checks.
		super.doHead(req, res);
	}

	/**
	 * 案内板の配列を取得します.
	 * @return 案内板の配列です.
	 */
	@edu.umd.cs.findbugs.annotations.SuppressWarnings
	public static String[][] getJamlist() {
		// Returns the shared array itself, which stays null until loadJamList has read a
		// "jam-list" parameter.
		return jamlist;
	}
}
