/*
 * Loads a board's subject.txt listing and turns each line into a ThreadInfo holding the dat file
 * name and title. getThreadList builds the URL from the board URL, and getThreadList0 chooses
 * between the disk cache and a fresh fetch. The overridden getObject can reroute that fetch
 * through a proxy URL template. Lines are split and decoded according to the board type, then
 * optionally sorted newest first or by posts per hour. getW2ChThreadLink uses this to build links
 * to matching threads on one fixed board.
 */
package ralvato;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ThreadBean extends BaseBean {

    private static final long serialVersionUID = 1L;

    /**
     * 日時比較
     */
    private static class DateComparator implements Comparator<ThreadBean.ThreadInfo>,
            Serializable {
        private static final long serialVersionUID = 6323385479489576451L;

        /**
         * コンストラクタ
         */
        private DateComparator() {
        }

        @Override
        public int compare(ThreadBean.ThreadInfo o1, ThreadBean.ThreadInfo o2) {
            long s1 = o1.getTime();
            long s2 = o2.getTime();

            // Descending order: the larger time, the newer thread, sorts first.
            if (s1 > s2) {
                return -1;
            }
            if (s1 < s2) {
                return 1;
            }
            return 0;
        }
    }

    /**
     * スレッド速度比較
     */
    private static class SpeedComparator implements Comparator<ThreadBean.ThreadInfo>,
            Serializable {
        private static final long serialVersionUID = 1102787303274610046L;

        /**
         * コンストラクタ
         */
        private SpeedComparator() {
        }

        @Override
        public int compare(ThreadBean.ThreadInfo o1, ThreadBean.ThreadInfo o2) {
            // Descending by posts per hour. Every title must carry a parenthesised count and every
            // dat name a '.', because an empty speed string makes parseDouble throw
            // NumberFormatException.
            double s1 = Double.parseDouble(o1.getThreadSpeed());
            double s2 = Double.parseDouble(o2.getThreadSpeed());

            if (s1 > s2) {
                return -1;
            }
            if (s1 < s2) {
                return 1;
            }
            return 0;
        }
    }

    /** logger */
    private static Log log = LogFactory.getLog(ThreadBean.class);

    /** スレッド一覧取得用のURL */
    private String boardURL = null;

    /**
     * コンストラクタ
     * @param url スレッド一覧URL
     */
    public ThreadBean(String url) {
        boardURL = url;
    }

    /**
     * スレッド情報格納クラス
     */
    public static class ThreadInfo implements Serializable {
        private static final long serialVersionUID = 1L;

        /** datfile */
        private String datfile = null;

        /** title */
        private String title = null;

        /**
         * コンストラクタ
         * @param datfile datfile名
         * @param title スレッドタイトル
         */
        public ThreadInfo(String datfile, String title) {
            this.datfile = datfile;
            this.title = title;
        }

        /**
         * datfile名
         * @return datfile名
         */
        public String getDatfile() {
            return datfile;
        }

        /**
         * datfile名を設定する。
         * @param datfile datfile名
         */
        public void setDatfile(String datfile) {
            this.datfile = datfile;
        }

        /**
         * スレッドタイトル
         * @return タイトル
         */
        public String getTitle() {
            return title;
        }

        /**
         * タイトルを設定する。
         * @param title タイトル
         */
        public void setTitle(String title) {
            this.title = title;
        }

        /**
         * datfileから時刻を計算する。
         * @return 時刻
         */
        public long getTime() {
            long time = 0;
            // The digits before the first '.' are the time in epoch seconds, so "1200000000.dat"
            // gives 1200000000000 ms. A name without '.' gives 0.
            int idx = datfile.indexOf('.');
            if (idx >= 0) {
                time = Long.parseLong(datfile.substring(0, idx));
            }
            return time * 1000;
        }

        /**
         * 日時
         * @return 日付文字列
         */
        public String getDate() {
            Date d = new Date(this.getTime());
            // Formatted with a two-digit year in the JVM's default time zone.
            SimpleDateFormat fmt = new SimpleDateFormat("yy/MM/dd HH:mm");
            return fmt.format(d);
        }

        /**
         * スレッド速度（1時間あたりのレス数）を取得する。
         * @return スレッド速度
         */
        public String getThreadSpeed() {
            String ret = "";
            // The count is read between the last '(' and the last ')' of the title. Example:
            // "Topic (120)" with a thread 7200 seconds old gives 120 / 7200 * 3600 = 60.0000.
            // Without '(', ')' or a '.' in the dat name, the result is the empty string.
            int idx0 = title.lastIndexOf('(');
            if (idx0 >= 0) {
                int idx1 = title.lastIndexOf(')');
                if (idx1 >= 0) {
                    int rescount = Integer.parseInt(title.substring(idx0 + 1, idx1));
                    int idx = datfile.indexOf('.');
                    if (idx >= 0) {
                        long time = Long.parseLong(datfile.substring(0, idx));
                        long now = new Date().getTime() / 1000;
                        double speed = (double)rescount / (now - time) * 60.0 * 60.0;
                        DecimalFormat dfmt = new DecimalFormat("###########0.0000");
                        ret = dfmt.format(speed);
                    }
                }
            }
            return ret;
        }
    }

    @Override
    public String getCacheFileName(String url, String path) {
        String cachepath = path + "thread/";
        String p = getSubjectCache();
        if (p != null && p.length() > 0) {
            cachepath = p + "/";
        }
        String[] sp = url.split("/");
        int lidx = sp.length - 1;
        String ret = cachepath + sp[2] + "/" + sp[lidx - 1] + "/" + sp[lidx];
        log.debug("subject.txt cache=" + ret);
        return ret;
    }

    @Override
    public byte[] getObject(String u, boolean gzflg) throws Exception {
        String url = u;
        String proxy = getSubjectProxy(url);
        log.info("datproxy=" + proxy);
        if (proxy != null) {
            // The template's "$server" and "$bbs" are replaced by the host and the first path
            // segment of the URL, so "P/$server/$bbs" gives "P/host/bbs". The dollar sign is
            // escaped because replaceAll reads its pattern as a regex.
            String[] split = url.split("/");
            String proxyurl = proxy.replaceAll("\\$server", split[2]);
            proxyurl = proxyurl.replaceAll("\\$bbs", split[3]);

            log.info("threadproxyurl=" + proxyurl);
            url = proxyurl;
        }
        return super.getObject(url, gzflg);
    }

    /**
     * スレッド一覧を取得する。
     * @param url スレッド一覧URL
     * @param path キャッシュの場所
     * @return スレッド一覧
     * @throws Exception
     */
    private byte[] getThreadList0(String url, String path) throws Exception {

        // The subject delay is in seconds and is converted to milliseconds. A delay of 0 or less
        // turns off cache writes, and a null path skips the cache read.
        long delay = getSubjectDelay(url) * 1000;
        
        byte[] ret = null;
        
    	if(path != null) ret = readCache(url, path);
    	
        if (ret == null) {
            ret = getObject(url, true);
            if (ret != null && delay > 0) {
                writeCache(url, ret, path);
            }
        } else {
            // 遅延時間内ならキャッシュを利用する
            String filename = getCacheFileName(url, path);
            File f = new File(filename);

            log.debug(url + " delay is " + delay + "ms.");
            long modified = f.lastModified();
            // The cache age comes from the cache file's modification time. Example: with a 30 s
            // delay and a file modified 40 s ago, 40000 > 30000, so the list is fetched again and
            // the cache rewritten. At 20 s the cached bytes are returned.
            long now = new Date().getTime();
            if (now - modified > delay) {
                ret = getObject(url, true);
                if (delay > 0) {
                    writeCache(url, ret, path);
                }
            } else {
                log.info(url + " cache is still new.");
            }
        }
        return ret;
    }

    /**
     * スレッド一覧を取得する。
     * @param path キャッシュの場所
     * @param sortmode スレッドのソートモード(なしの場合はnull)
     * @return スレッド一覧
     * @throws Exception
     */
    public List<ThreadInfo> getThreadList(String path, String sortmode) throws Exception {
        List<ThreadInfo> ret = new ArrayList<ThreadInfo>();

        // boardURL must end with '/', because subject.txt is appended directly.
        String url = boardURL + "subject.txt";
        
        log.info("getThreadList url=" + url);
        byte[] b = getThreadList0(url, path);

        ByteArrayInputStream baos = new ByteArrayInputStream(b);
        try {
            // BBSTYPE_2CH lines use "<>" between dat name and title, and other boards use a comma.
            // BBSTYPE_LIVEDOOR boards and URLs containing one fixed host are decoded as euc_jp,
            // the rest as ms932.
            int bbstype = getBBSType(boardURL);
            String sep = ",";
            if (bbstype == BBSTYPE_2CH) {
                sep = "<>";
            }

            String enc = "ms932";
            if (bbstype == BBSTYPE_LIVEDOOR
                    || boardURL.indexOf("be.2ch.net") >= 0) {
                enc = "euc_jp";
            }
            BufferedReader r = new BufferedReader(new InputStreamReader(baos, enc));
            try {
                for (;;) {
                    String line = r.readLine();
                    if (line == null) {
                        break;
                    }
                    int idx = line.indexOf(sep);
                    // Lines without the separator, or with it at the start, have no dat name and
                    // are skipped. The title is everything after the first separator, passed
                    // through convertAmp.
                    if (idx > 0) {
                        String datfile = line.substring(0, idx);
                        String title = convertAmp(line
                                .substring(idx + sep.length()));
                        ThreadInfo thinfo = new ThreadInfo(datfile, title);
                        ret.add(thinfo);
                    }
                }
            } finally {
                r.close();
            }
        } finally {
            baos.close();
        }

        // スレッドをソートする
        if ("S".equals(sortmode)) {
            Collections.sort(ret, new SpeedComparator());
        } else if ("D".equals(sortmode)) {
            Collections.sort(ret, new DateComparator());
        }

        return ret;
    }

    /**
     * W2Chスレッドへのリンクを取得する。
     * @return スレッドリンク
     */
    public static String getW2ChThreadLink() {
        String ret = "";
        try {
            ThreadBean bean = new ThreadBean("http://hobby11.2ch.net/chakumelo/");
            // A null path means no cache is read. Only titles containing both fixed substrings are
            // linked, using the dat name up to its first '.'.
            List<ThreadInfo> list = bean.getThreadList(null, null);
            for (int i = 0; i < list.size(); i++) {
                ThreadInfo threadinfo = list.get(i);
                String name = threadinfo.getTitle();
                // W2Chのスレッドを抽出
                if (name.indexOf("FOMA90x") >= 0
                        && name.indexOf("W2Ch") >= 0) {
                    String datfile = threadinfo.getDatfile();
                    int idx = datfile.indexOf('.');
                    if (idx >= 0) {
                        datfile = datfile.substring(0, idx);
                    }
                    ret += "<a href=\"http://hobby11.2ch.net/test/read.cgi/chakumelo/"
                            + datfile + "/\">" + name + "</a><br>";
                }
            }
        } catch (Exception e) {
            // Errors are logged rather than thrown, so the caller gets whatever links were built
            // before the failure, possibly the empty string.
            log.error(e.getMessage(), e);
        }
        log.debug("getW2ChThreadLink()=" + ret);
        return ret;
    }
}
