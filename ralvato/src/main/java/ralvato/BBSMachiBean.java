/*
 * Loads threads from offlaw.cgi and turns the parsed rows into <>-separated dat lines in ms932.
 * These are kept in a cache that grows by fetching only posts beyond what is already stored.
 * getDatFile adjusts the start, gets the merged dat from getMachiDatFile, derives the max res
 * number and speed from it, and passes it to getDatjar. A failure at any point removes the cache
 * file, so the next call starts again from post 1.
 */
package ralvato;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BBSMachiBean extends DatBean {

	private static final long serialVersionUID = -2545537474204998221L;
	private static Log log = LogFactory.getLog(BBSMachiBean.class);

	/**
	 * Uses host p[2], board p[3] and the key before the dot in p[5]. A last of 1001 gives
	 * start-finish, e.g. 121-1001; any other value gives l followed by last+1.
	 */
	private String convertMachiUrl(String url, int start, int finish, int last) {
	  	String p[] = url.split("/");
	  	String dat[] = p[5].split("\\.");
		if (last == 1001) {
		    String murl = "http://" + p[2] + "/bbs/offlaw.cgi/" + p[3] + "/"
			    + dat[0] + "/" + start + "-" +finish;
		  	return murl;
		} else {
			String murl = "http://" + p[2] + "/bbs/offlaw.cgi/" + p[3] + "/"
			+ dat[0] + "/l" + (last+1);
		return murl;
		}
	}


	private String parseMachiHtml(String html) throws Exception{
		StringBuilder sb = new StringBuilder();
		String dat[][] = DatParser.parse(html.getBytes("ms932"));
		
		// no0 is the next expected number. Starting it at 10000 means posts before the first row
		// get no fillers, only gaps between rows do; e.g. rows 1, 2 and 5 add fillers for 3 and 4.
		int no0 = 10000;
		for(int i=0;i<dat.length;i++){
			int no = Integer.parseInt(dat[i][0]);
			for (;no0 < no; no0++) {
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

			sb.append(dat[i][1]);
			sb.append("<>");
      		sb.append(dat[i][2]);
      		sb.append("<>");
      		sb.append(dat[i][3]);			
			sb.append("<>");

			sb.append(dat[i][4]);
			// Only post 1 carries the sixth field, and every line ends with a trailing <>.
			if("1".equals(dat[i][0])){
				sb.append("<>");
				sb.append(dat[i][5]);
			}
			sb.append("<>");
			sb.append('\n');
			
			no0 = no+1;
		}
		
		// Returns null when no rows were parsed.
		if(sb.length()>0)
			return sb.toString();
		return null;
	}

	/**
	 * まちBBSのdatファイルを取得する
	 */
	private byte[] getMachiDatFile(String url,String path, int start, int finish, int last)
	throws Exception {
		log.info("getMachiDatFile url=" + url);

		byte[] obj = null;
		byte[] cache = readCache(url, path);

		if (cache == null) {
			// Without a cache the fetch starts at post 1, whatever start is.
			String murl = convertMachiUrl(url, 1, finish,last);
			byte mhtml[] = getObject(murl,true);
			String html = new String(mhtml, "ms932");
		  	String dat = parseMachiHtml(html);
		  	obj = dat.getBytes("ms932");		  
			writeCache(url, obj, path);
		} else {
			obj = cache;
			
			// The next post to request is one past what getMaxResNo reports for the cache, so 120
			// leads to a request for 121 through finish. At or past finish, the cache is returned
			// unchanged.
			int maxresno = getMaxResNo(cache)+1;
			if(maxresno < finish){
					String murl = convertMachiUrl(url, maxresno, finish,last);
		  			byte mhtml[] = getObject(murl,true);
					String html = new String(mhtml, "ms932");
					String dat = parseMachiHtml(html);
					
				  	// The cache is rewritten only when new rows came back.
				  	if(dat != null){
					  	byte diff[] = dat.getBytes("ms932");
					  	if(diff.length > 0){
				  			byte []buf = new byte[cache.length+diff.length];
				  			System.arraycopy(cache,0,buf,0,cache.length);
				  			System.arraycopy(diff,0,buf,cache.length,diff.length);
				  			obj = buf;
		
				  			writeCache(url, obj, path);
					  	 }
				  	}
			   
			}
		}
		
		log.debug("dat size=" + obj.length);
		return obj;
	}

	/**
	 * まちBBSのdatファイルを取得する
	 */
	@Override
	public byte[] getDatFile(String url, int start, int finish, int lst,
			String path) throws Exception {
		int last = lst;
		try {
			setThreadurl(url);
			setStart(start);
			setResCount(last);
			// start is adjusted before the fetch, while max res and speed are computed afterwards
			// from the merged dat.
			setStart(adjustStart(start, last));
			last = 1001;
			byte obj[] = getMachiDatFile(url, path, getStart(), finish, last);
			setMaxResNo(getMaxResNo(obj));
			setThreadSpeed(calcThreadSpeed(url, getMaxResNo()));
			return getDatjar(url, getStart(), finish, last, obj);
		} catch (Exception e) {
			// Deleting the cache makes the next call fetch again from post 1.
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
