/*
 * Posts a reply to a board's bbs.cgi and checks the answer page. When the reply is an HTTP 200
 * page without the "書きこみました" title, getHanaMogera walks the page's hidden inputs and keeps one
 * extra name=value pair in a static field. Every later write from any instance appends that pair
 * to its post data.
 */
package ralvato;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.htmlparser.Node;
import org.htmlparser.Parser;
import org.htmlparser.lexer.Lexer;
import org.htmlparser.tags.InputTag;
import org.htmlparser.util.NodeList;

public class WriteBean extends BaseBean {

	private static final long serialVersionUID = 7115259561676230577L;
	private static Log log = LogFactory.getLog(WriteBean.class);

	/**
	 * Shared by all instances; null until a failed write finds an extra hidden field, and reset to
	 * null by a later failed write that finds none.
	 */
	private static String hanamogera = null;

	public WriteBean(String path) {
	}

	public boolean isOk(String html) {

			// '.' does not match line breaks, so the whole title element must sit on one line.
			String regex = "<title>.*書きこみました.*</title>";
			Pattern p = Pattern.compile(regex);
			Matcher m = p.matcher(html);
			return m.find();
	}
	
	/**
	 * Depth-first walk that appends name=value for each hidden input in document order, including
	 * inputs nested inside other tags.
	 */
	private void findHidden(NodeList list, List<String> hiddenList) {
		for (int i = 0; i < list.size(); i++) {
			Node n = list.elementAt(i);
			if (n instanceof InputTag) {
				InputTag input = (InputTag)n;
				if ("hidden".equalsIgnoreCase(input.getAttribute("type"))) {
					String name  = input.getAttribute("name");
					String value = input.getAttribute("value");
					log.info(name + "=" + value);
					hiddenList.add(name + "=" + value);
				}
			}
			NodeList children = n.getChildren();
			if (children != null) {
				findHidden(children, hiddenList);
			}
		}
	}

	private List<String> getHiddenList(NodeList list) {
		List<String> ret = new ArrayList<String>();
		findHidden(list, ret);
		return ret;
	}

	private String getHanaMogera(String html) throws Exception {

		String ret = null;
		Parser parser = new Parser(new Lexer(html));
		NodeList root = parser.parse(null);
		List<String> hiddenList = getHiddenList(root);

		for (int i = 0; i < hiddenList.size(); i++) {
			String h = hiddenList.get(i);
			// Skips the standard form fields; among the rest, the last one in document order wins,
			// with its value URL-encoded in MS932 and its name kept as is.
			if (h.indexOf("subject=") != 0
					&& h.indexOf("FROM=") != 0
					&& h.indexOf("mail=") != 0
					&& h.indexOf("MESSAGE=") != 0
					&& h.indexOf("bbs=") != 0
					&& h.indexOf("time=") != 0
					&& h.indexOf("key=") != 0
					) {
				int eq = h.indexOf('=');
				ret = h.substring(0, eq + 1) + URLEncoder.encode(h.substring(eq + 1), "ms932");
			}
		}
		return ret;
	}

	/**
	 * POST bbs.cgi
	 * @param server サーバ名
	 * @param bbs 板名
	 * @param key スレッド番号
	 * @param name 名前
	 * @param mail メール
	 * @param content 内容
	 * @return html
	 * @throws Exception
	 */
	public String write(String server, String bbs, String key, String name, String mail, String content) throws Exception {

		final String url = server + "test/bbs.cgi";

		log.info("write to " + url + " start.");
		// bbs and key go in unencoded, and time is always 1.
		String postdata = "bbs=" + bbs + "&key=" + key + "&time=1&submit=" + URLEncoder.encode("書き込む", "ms932") + "&FROM=" + URLEncoder.encode(name, "ms932") + "&mail=" + URLEncoder.encode(mail, "ms932") + "&MESSAGE=" + URLEncoder.encode(content, "ms932");
		if (hanamogera != null) {
			postdata += "&" + hanamogera;
		}
		setReferer(server + bbs + "/");
		log.info("url=" + url);
		byte[] ret = post(url, postdata);
		String html = new String(ret, "ms932");
		log.info(html);
		log.info("HTTP Response:" + getResponseCode());

		// Only an HTTP 200 page that is not the success page refreshes hanamogera; on success or
		// any other status, the stored pair is kept.
		if (!isOk(html) && getResponseCode() == HttpURLConnection.HTTP_OK) {
			hanamogera = getHanaMogera(html);
			dumpCookie();
		}

		log.info("write to " + url + " finish.");
		return html;
	}
}
