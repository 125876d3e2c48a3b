/*
 * Fetches thread dat files and keeps a local cache for each URL and path, refreshing it with
 * partial HTTP requests. getDatFile drives the flow. get2ChDatFile chooses between the cache, a
 * full download and a range download, and its result feeds the res count, the speed and getDatjar.
 * Every fetch goes through the overridden getObject, which can rewrite the URL to a dat proxy.
 * Headers are set on the bean before getObject runs, and getResponseCode is read after it, so that
 * order must stay.
 */
package ralvato;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BBS2ChBean extends DatBean {
	private static final long serialVersionUID = -1056853057939788318L;
	private static final int RC_REQUEST_RANGE_NOT_SATISFIABLE = 416;
	private static Log log = LogFactory.getLog(BBS2ChBean.class);
	@Override
	public byte[] getObject(String u, boolean gzflg) throws Exception {
		String url = u;
		String proxy = getDatProxy(url);
		log.info("datproxy="+proxy);

		if(proxy != null){
                	String []split = url.split("/");
			String proxyurl = proxy.replaceAll("\\$server",split[2]);
			proxyurl = proxyurl.replaceAll("\\$bbs",split[3]);
			String []key = split[5].split("\\.");
			proxyurl = proxyurl.replaceAll("\\$key",key[0]);
			log.info("datproxyurl="+proxyurl);
			url = proxyurl;
		}
		return super.getObject(url, gzflg);
	}

	/**
	 * Returns the whole dat, served from cache while the cache is younger than the delay and
	 * otherwise refreshed by asking only for bytes past the cached length.
	 */
	private byte[] get2ChDatFile(String url,String path) throws Exception {
		log.info("get2ChDatFile url=" + url);

		byte[] obj = null;
		byte[] cache = readCache(url, path);

		if (cache == null) {
			obj = getObject(url,true);
			writeCache(url, obj, path);
		} else {
			// getDatDelay is in seconds, so 30 gives 30000 ms.
			long delay = getDatDelay(url) * 1000;
			log.info(url + " delay is " + delay + "ms.");

			long modified = getCacheModified(url, path);
			long now = new Date().getTime();
			if (now - modified > delay) {
				//前回更新時のデータサイズを Range ヘッダとして送る
				setIfModifiedSince(modified);
				// The range starts at the cached byte count; with 5000 cached bytes the request
				// asks for data from byte 5000 on.
				setRange(Integer.toString(cache.length));
				obj = getObject(url,false);
				int res = getResponseCode();
				if (obj != null) {
                                	if(res == HttpURLConnection.HTTP_OK){
                                        	// 全体が返されたのでそのまま保存する
                                	}else if(res == HttpURLConnection.HTTP_PARTIAL){
                                       	 	//日時は更新されたけど差分のみしかとれなかった
                                        	byte[] buf = new byte[cache.length+obj.length];
                                        	// A 206 reply holds only the new tail, so it is
                                        	// appended; 5000 cached plus 300 new bytes give a
                                        	// 5300-byte buffer.
                                        	System.arraycopy(cache,0,buf,0,cache.length);
                                        	System.arraycopy(obj,0,buf,cache.length,obj.length);
                                        	obj = buf;
                                	}

					writeCache(url, obj, path);
				} else if ( res == RC_REQUEST_RANGE_NOT_SATISFIABLE ) {
					setIfModifiedSince(0L);
					setRange("0");
					obj = getObject(url, true);
					writeCache(url, obj, path);
				} else {
					// Any other reply without a body keeps the cached bytes and calls
					// setCacheModified for this entry.
					obj = cache;
					setCacheModified(url, path); 
				}
			} else {
				log.info(url + " cache is still new.");
				 obj = cache;	
			}
		}

		log.debug("dat size=" + obj.length);
		return obj;
	}
	/**
	 * Max res number and speed come from the merged dat; last is used only to adjust start and is
	 * then forced to 1001 for getDatjar.
	 */
	@Override
	public byte[] getDatFile(String url, int start, int finish, int lst,
			String path) throws Exception {
		int last = lst;
		try {
			setThreadurl(url);
			byte[] obj = get2ChDatFile(url, path);
			setMaxResNo(getMaxResNo(obj));
			setThreadSpeed(calcThreadSpeed(url, getMaxResNo()));
			setStart(adjustStart(start, last));		
			last = 1001;
			return getDatjar(url, getStart(), finish, last, obj);
		} catch (Exception e) {
			// Any failure deletes this thread's cache file, so the next call finds no cache and
			// downloads the whole dat.
			File f = new File(getCacheFileName(url, path));

			if (f.exists()) {
				if (!f.delete()) {
					log.error("delete fail " + f.getAbsolutePath());
				}
			}
			throw e;
		}
	}

	/**
	 * スレッドのタイトルを返す
	 * 
	 * @param daturl
	 *            dat ファイルのURL
	 * @param path
	 *            キャッシュのパス
	 * @return String スレッドのタイトル
	 */
	public String getThreadTitle(String daturl,String path) {
		// Stays empty when the cache file is missing or empty, when its first line has fewer than
		// five <> fields, or when reading fails; errors are only logged.
		String ret = "";
		try {
			File f = new File(getCacheFileName(daturl, path));
			if (f.exists()) {
				FileInputStream is = new FileInputStream(f);
				try {
					BufferedReader r = new BufferedReader(
							new InputStreamReader(is, "ms932"));
					try {
						String line = r.readLine();
						if (line != null) {
							String sp[] = line.split("<>");
							if (sp.length >= 5) {
								ret = sp[4];
							}
						}
					} finally {
						r.close();
					}
				} finally {
					is.close();
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return ret;
	}

}
