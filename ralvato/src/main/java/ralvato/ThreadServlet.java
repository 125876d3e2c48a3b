/*
 * Serves a board's thread list as a one-entry jar, filtered by a keyword string and cut into pages
 * of twenty. doAction either loads a fresh list for the url parameter and parks it in the HTTP
 * session, or reuses the list parked under the key parameter. A request with only key therefore
 * works only after an earlier request with that url in the same session. The keyword string is
 * split three ways by getMatchKeywords and applied in order: title match, then title exclusion,
 * then a regex search over cached thread bodies. getThreadListZip finally writes a header line and
 * one quoted CSV line per thread of the chosen page.
 */
package ralvato;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import ralvato.ThreadBean.ThreadInfo;

public class ThreadServlet extends BaseServlet {

	private static final long serialVersionUID = 1L;
	private static Log log = LogFactory.getLog(ThreadServlet.class);

	/**
	 * Page size for getThreadListZip; page n covers list indexes n*20 up to n*20+19.
	 */
	private static final int THREADS_PER_PAGE = 20;

	/**
	 * Selectors for getMatchKeywords: plain and "/" words, "!" words, or ":" words.
	 */
	private static final int TITLE_MATCH   = 0;
	private static final int TITLE_UNMATCH = 1;
	private static final int CONTENTS_MATCH = 2;

	/**
	 * スレッド一覧作成
	 * @param threadList
	 * @param page スレッド一覧ページ(0～)
	 * @return  なまのスレッド一覧バイト列 (jar形式)
	 * @throws Exception
	 */
	protected byte[] getThreadListZip(List<ThreadInfo> threadList, int page) throws Exception {

		// Ceiling division; e.g. 45 threads gives 45/20+1 = 3 pages, 40 threads gives exactly 2,
		// and an empty list gives 0.
		int pages = (threadList.size() % THREADS_PER_PAGE == 0) ? threadList.size() / THREADS_PER_PAGE : threadList.size() / THREADS_PER_PAGE + 1;

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			JarOutputStream jar = new JarOutputStream(baos);
			try {
				JarEntry entry = new JarEntry("thread");
				jar.putNextEntry(entry);
				try {
					// Header line "page","pages","total", written even when the page holds no
					// threads.
					String pinf = "\"" + page + "\",\"" + pages + "\",\"" + threadList.size() + "\"\n";
					jar.write(pinf.getBytes());

					int start  = page * THREADS_PER_PAGE;
					int finish = (page + 1) * THREADS_PER_PAGE;
					log.debug("start=" + start + ",finish=" + finish);
					// Both bounds stop the last page short; for 45 threads page 2 writes indexes
					// 40 to 44, and a page past the end writes only the header.
					for (int i = start; i < threadList.size() && i < finish; i++) {
						ThreadInfo b = threadList.get(i);
						// Title and dat file name are URL-encoded so commas and quotes inside them
						// cannot break the quoted fields.
						String str = "\"" + URLEncoder.encode(b.getTitle(), "Windows-31J") + "\",\"" + URLEncoder.encode(b.getDatfile(), "Windows-31J") + "\",\"" + b.getThreadSpeed() + "\",\"" + b.getDate() + "\"\n";
						jar.write(str.getBytes());
					}
				} finally {
					jar.closeEntry();
				}
			} finally {
				jar.close();
			}
		} finally {
			baos.close();
		}

		// Read after close so the jar's closing data is already flushed into the buffer.
		return baos.toByteArray();
	}

	/**
	 * True when any one keyword matches the text (OR). A word of "/" plus at least one character
	 * is a case-insensitive regex; any other word not starting with "!" is a case-insensitive
	 * substring test, so a lone "/" matches any text containing a slash.
	 */
	private boolean checkThread(String thread, String []skw) {

		boolean ret = false;
		for (int i = 0; i < skw.length; i++) {
			if (skw[i].charAt(0) == '/' && skw[i].length() >= 2) {
				Pattern p = Pattern.compile(skw[i].substring(1), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
				Matcher m = p.matcher(thread);
				if (m.find(0)) {
					ret = true;
					break;
				}
			} else if (skw[i].charAt(0) != '!' && thread.toUpperCase().indexOf(skw[i].toUpperCase()) >= 0) {
				ret = true;
				break;
			}
		}
		return ret;
	}

	/**
	 * スレッド検索（検索キーワードにマッチするもの）
	 * @param list
	 * @param kw 検索キーワード(スペース区切り)
	 * @return
	 */
	private List<ThreadInfo> findThread(List<ThreadInfo> list, String []kw) {

		if (kw != null) {
			List<ThreadInfo> ret = new ArrayList<ThreadInfo>();
			for (int i = 0; i < list.size(); i++) {
				ThreadInfo b = list.get(i);
				// Title and dat file name are joined, so a keyword can match either one, or a run
				// straddling both.
				String s = b.getTitle() + b.getDatfile();
				if (checkThread(s, kw) == true) {
					ret.add(b);
				}
			}
			return ret;
		} else {
			// A null keyword array means no title words were given, and the list passes through
			// unfiltered.
			return list;
		}

	}

	/**
	 * True when any "!" word with at least one character after the mark matches the title as a
	 * case-insensitive regex; a bare "!" never excludes anything.
	 */
	private boolean checkExclusion(String thread, String[] skw) {

		boolean ret = false;
		for (int i = 0; i < skw.length; i++) {
			if (skw[i].charAt(0) == '!' && skw[i].length() >= 2) {
				Pattern p = Pattern.compile(skw[i].substring(1), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
				Matcher m = p.matcher(thread);
				if (m.find(0)) {
					ret = true;
					break;
				}
			}
		}
		return ret;
	}

	/**
	 * スレッド除外（除外キーワードにマッチするもの）
	 * @param list
	 * @param kw 除外キーワード(スペース区切り)
	 * @return
	 */
	private List<ThreadInfo> exclusionThread(List<ThreadInfo> list, String [] kw) {

		if (kw != null) {
			List<ThreadInfo> ret = new ArrayList<ThreadInfo>();
			for (int i = 0; i < list.size(); i++) {
				ThreadInfo b = list.get(i);
				// Exclusion looks at the title only, unlike findThread, which also searches the
				// dat file name.
				String s = b.getTitle();
				if (checkExclusion(s, kw) == false) {
					ret.add(b);
				}
			}
			return ret;
		} else {
			return list;
		}
	}

	/**
	 * スレ内容検索（検索キーワードにマッチするもの）
	 * @param list　スレッドリスト
	 * @param kw 検索キーワード(スペース区切り)
	 * @param burl スレッドURL
	 * @param path ルートパス
	 * @return
	 * @throws Exception
	 */
	private List<ThreadInfo> findThreadContents(List<ThreadInfo> list, String []kw, String burl, String path) throws Exception {

		if (kw != null) {
			log.info("findThreadContents start limit=" + BaseBean.getDatCacheSearchLimit());
			List<ThreadInfo> ret = new ArrayList<ThreadInfo>();
			// Only the first ":" word is used, and only if it has three or more characters after
			// the colon; a shorter one yields an empty list rather than the input list.
			String keyword = kw[0];
			if (keyword.length() > 3) {
				Pattern p = Pattern.compile(keyword.substring(1), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
				// At most getDatCacheSearchLimit threads from the head of the list are searched;
				// later ones are left out of the result.
				for (int i = 0; i < list.size() && i < BaseBean.getDatCacheSearchLimit(); i++) {
					ThreadInfo b = list.get(i);

					String datfile = b.getDatfile();

					String daturl = burl + "dat/" + datfile;
					DatBean bean = DatBean.newInstance(daturl);
					// Only cached dat files are read; a thread with no cache (null data) is left
					// out of the result.
					byte[] data = bean.readCache(daturl, path);

					if (data != null) {
						String dat = new String(data, "ms932");

						if (dat != null) {
							Matcher m = p.matcher(dat);
							if (m.find() == true) {
								ret.add(b);
							}
						}
					}
				}
			}
			log.info("findThreadContents finish");
			return ret;
		} else {
			return list;
		}

	}

	private String []getMatchKeywords(String kw, int ex) {

		// Splits on ASCII or full-width spaces; repeated spaces leave empty words, which the
		// length check skips. Example: "foo !bar :baz" gives ["foo"] for TITLE_MATCH, ["!bar"] for
		// TITLE_UNMATCH and [":baz"] for CONTENTS_MATCH, with the prefix mark kept for the callers
		// to strip. Null is returned when no word of the requested kind exists.
		String []skw = kw.trim().split("[ 　]");
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < skw.length; i++) {
			if (skw[i].length() >= 1) {
				if (ex == TITLE_MATCH) {
					if (skw[i].charAt(0) != '!' && skw[i].charAt(0) != ':') {
						if (sb.length() != 0) {
							sb.append(' ');
						}
						sb.append(skw[i]);
					}
				} else if (ex == TITLE_UNMATCH) {
					if (skw[i].charAt(0) == '!') {
						if (sb.length() != 0) {
							sb.append(' ');
						}
						sb.append(skw[i]);
					}
				} else if (ex == CONTENTS_MATCH) {
					if (skw[i].charAt(0) == ':') {
						if (sb.length() != 0) {
							sb.append(' ');
						}
						sb.append(skw[i]);
					}
				}
			}
		}
		if (sb.length() != 0) {
			return sb.toString().split(" ");
		}
		return null;
	}

	private String getThreadListKey(String url) {
		return "threadlist:" + url;
	}

	/*
	 * (非 Javadoc)
	 * @see ralvato.BaseServlet#doAction(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void doAction(HttpServletRequest req, HttpServletResponse res) throws Exception {

		log.debug("doAction start.");

		final String path = getServletContext().getRealPath("/");

		// kwはShift_JISのまま受け取るので、問い合わせ文字列はISO-8859-1で読ませます(Jetty)
		req.setAttribute("org.eclipse.jetty.server.Request.queryEncoding", "ISO-8859-1");
		String url = req.getParameter("url");
		String key = req.getParameter("key");

		// When checkRejectURL returns false the request ends here, before the content type is set
		// or the session is touched.
		if (checkRejectURL(res, url) == false) {
			return;
		}
		res.setContentType("application/octet-stream");
		OutputStream os = res.getOutputStream();
		try {
			HttpSession session = req.getSession(true);
			res.setHeader("jsessionid", session.getId());

			List<ThreadInfo> list = null;
			if (url != null) {
				ThreadBean tb = new ThreadBean(url);
				final String sortmode = req.getParameter("s");
				list = tb.getThreadList(path, sortmode);
				session.setAttribute(getThreadListKey(url), list);
			} else {
				// The key must equal a url sent earlier in this session, since both go through
				// getThreadListKey.
				list = (List<ThreadInfo>) (session.getAttribute(getThreadListKey(key)));
				if (list == null) {
					throw new Exception("http session timeout.");
				}
			}

			// The query was read as ISO-8859-1, so getBytes("iso-8859-1") gives back the raw
			// bytes, which are then decoded as MS932.
			String kw = (req.getParameter("kw") == null) ? "" : new String(req.getParameter("kw").getBytes("iso-8859-1"), "ms932");
			List<ThreadInfo> exlist = findThread(list, getMatchKeywords(kw, TITLE_MATCH));
			exlist = exclusionThread(exlist, getMatchKeywords(kw, TITLE_UNMATCH));

			// Without a url, the key serves as the board base URL for dat lookups, since it is
			// that same URL.
			exlist = findThreadContents(exlist, getMatchKeywords(kw, CONTENTS_MATCH), (url == null) ? key : url, path);

			final String p = req.getParameter("p");
			int page = 0;
			if (p != null) {
				// A missing p means page 0; a non-numeric p throws NumberFormatException.
				page = Integer.parseInt(p);
			}
			byte[] jarimg = getThreadListZip(exlist, page);
			os.write(jarimg);

		} finally {
			os.close();
		}

		log.debug("doAction finish.");
	}
}
