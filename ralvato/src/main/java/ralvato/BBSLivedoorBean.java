/*
 * Reads threads from a board served through rawmode.cgi and reshapes them into the <>-separated
 * dat layout in ms932 that getDatjar consumes. getDatFile first makes one request to learn the
 * highest post number. It then fetches the requested range, decodes it as euc_jp, rebuilds each
 * line and passes the result on. Nothing is cached here, but on failure the cache file for the URL
 * is still deleted.
 */
package ralvato;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BBSLivedoorBean extends DatBean {

	private static final long serialVersionUID = 775729552389387956L;
	private static Log log = LogFactory.getLog(BBSLivedoorBean.class);

	/**
	 * Builds the URL from host p[2], path parts p[3] and p[4], and the key before the dot in p[6].
	 * A last of 1001 selects a from-to range, so 1 and 50 give .../123/1-50; any other last gives
	 * .../123/l followed by last.
	 */
	private String convertLivedoorUrl(String url, int from, int to, int last) {
		String p[] = url.split("/");
		String dat[] = p[6].split("\\.");
		if (last == 1001) {
			String murl = "http://" + p[2] + "/bbs/rawmode.cgi/" + p[3] + "/"
					+ p[4] + "/" + dat[0] + "/" + from + "-" + to;
			return murl;
		} else {
			String murl = "http://" + p[2] + "/bbs/rawmode.cgi/" + p[3] + "/"
					+ p[4] + "/" + dat[0] + "/l" + last;
			return murl;
		}
	}

	/**
	 * ライブドアの datのヘッダからmaxresを求める
	 */
	private int getLivedoorMaxResNo(String url) throws Exception {
		int maxresno = 1;
		// A last of 1 yields the l1 form, so the from and to arguments have no effect here.
		String murl = convertLivedoorUrl(url, 1, 1001, 1);
		byte mhtml[] = getObject(murl,true);
		String html = new String(mhtml, "euc_jp");
		String lines[] = html.split("\n");
		if (lines.length > 1) {

			// Takes the number before the first '<' on the second line; with fewer lines or no '<'
			// the result stays 1, and non-numeric text throws.
			int idx = lines[1].indexOf('<');
			if (idx >= 0)
				maxresno = Integer.parseInt(lines[1].substring(0, idx));
		}
		return maxresno;
	}

	private String deleteFontTag(String name) {
		// Removes opening and closing font tags, including ones with a color=# attribute followed
		// by six characters.
		String ret = name.replaceAll("</?font( color=#.{6})?>", "");
		return ret;
	}

	private String parseLivedoorDat(String dat) throws Exception {
		StringBuilder sb = new StringBuilder();
		BufferedReader r = new BufferedReader(new StringReader(dat));
		// st keeps the first post number seen and becomes the new start; with no lines it stays
		// -1.
		int st = -1;
		try {
			int resno = 1;
			String line;
			while ((line = r.readLine()) != null) {
				String column[] = line.split("<>");

				int no = Integer.parseInt(column[0]);
				if (st < 0)
					st = no;
				// Missing numbers are filled with five-field placeholder lines so that line n
				// stays post n. Counting starts at 1, so posts 1, 2 and 5 add two filler lines,
				// and a dump starting at 50 adds 49.
				if (resno < no) {
					for (; resno < no; resno++) {
						sb.append("あぼーん");
						sb.append("<>");
						sb.append("あぼーん");
						sb.append("<>");
						sb.append("あぼーん");
						sb.append("<>");
						sb.append("あぼーん");
						sb.append("<>");
						sb.append("あぼーん");
						sb.append("\n");
					}
				}
				sb.append(deleteFontTag(column[1]));
				sb.append("<>");
				sb.append(column[2]);
				sb.append("<>");

				// ID:xxxxを追加する
				sb.append(column[3]);
				sb.append(" ID:");
				if (column.length >= 7)
					sb.append(column[6]);

				sb.append("<>");
				sb.append(column[4]);
				// The fifth output field is written only when the source line has a sixth column.
				if (column.length >= 6) {
					sb.append("<>");
					sb.append(column[5]);
				}
				sb.append("\n");
				resno++;
			}
		} finally {
			r.close();
		}
		// This overwrites the start set in getDatFile, so the later getStart call there returns
		// the first post actually received.
		setStart(st);
		return sb.toString();
	}
	// datファイルを取得
	private byte[] getLivedoorDatFile(String url, int start, int finish, int last)
	throws Exception {
		log.info("getLivedoorDatFile(String url url=" + url);

		byte[] obj = null;
		String murl = convertLivedoorUrl(url, start, finish, last);
		byte mhtml[] = getObject(murl,true);

		String html = new String(mhtml, "euc_jp");
		String dat = parseLivedoorDat(html);
		// The euc_jp-decoded text is re-encoded into ms932 bytes.
		obj = dat.getBytes("ms932");

		log.debug("dat size=" + obj.length);
		return obj;
	}

	/**
	 * livedoor のdatファイルを取得する
	 */
	@Override
	public byte[] getDatFile(String url, int start, int finish, int lst,
			String path) throws Exception {
		int last = lst;
		try {
			setThreadurl(url);
			setStart(start);
			setResCount(last);
			setMaxResNo(getLivedoorMaxResNo(url));
			setThreadSpeed(calcThreadSpeed(url, getMaxResNo()));
			setStart(adjustStart(start, last));
			// A last of 1001 makes convertLivedoorUrl build the start-finish range form.
			last = 1001;
			byte obj[] = getLivedoorDatFile(url, getStart(), finish, last);
			return getDatjar(url, getStart(), finish, last, obj);
		} catch (Exception e) {
			File f = new File(getCacheFileName(url, path));

			if (f.exists()) {
				if (!f.delete()) {
					log.error("delete fail " + f.getAbsolutePath());
				}
			}
			throw e;
		}
	}

}
