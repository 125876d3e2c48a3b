/*
 * Reads a jam file into a Properties object that every other method works on; the file's name is
 * the base name plus ".jam", and it is encoded in ms932. load must run first, because until then
 * the properties are empty and getAppVersion returns null. setupAppName tags AppName with the
 * server name and rewrites the base file through save. makeJam writes per-device copies beside the
 * base file through writeFile, which adds display, storage and launch keys.
 */
package ralvato;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JamBean extends BaseBean {

    private static final long serialVersionUID = 4058898372718196462L;

    /** logger */
    private static Log log = LogFactory.getLog(JamBean.class);

    /** ジャムファイルのベース名 */
    public static final String JAM_BASENAME = "w2ch_client";

    /** ジャムファイル名 */
    private String jamfile = null;

    /** ジャムファイルの内容 */
    private Properties jaminfo = null;

    /**
     * コンストラクタ
     * @param basejam ベースのジャムファイル名
     */
    public JamBean(String basejam) {
        jamfile = basejam + ".jam";
        jaminfo = new Properties();
    }

    /**
     * ジャムファイルをロードする。
     * @throws Exception
     */
    public void load() throws Exception {
        FileInputStream is = new FileInputStream(this.jamfile);
        try {
            // Reading through a Reader with ms932 lets Japanese values load intact;
            // Properties.load(InputStream) would read the bytes as ISO-8859-1 instead.
            InputStreamReader r = new InputStreamReader(is, "ms932");
            try {
                // A fresh Properties replaces the old one, so keys from an earlier load do not
                // linger.
                this.jaminfo = new Properties();
                this.jaminfo.load(r);
            } finally {
                r.close();
            }
        } finally {
            is.close();
        }
    }

    /**
     * ジャムファイル内のAppNameにサーバ名を設定する。
     * @throws Exception
     */
    public void setupAppName() throws Exception {
        String appname = this.jaminfo.getProperty("AppName");
        log.info("AppName=" + appname);
        String servername = getServerName();
        log.info("ServerName=" + servername);
        // Example: AppName "App@old" and server "new". "@new" is absent, so the text from the
        // first '@' is cut to leave "App", and "App@new" is stored and saved. If "@new" already
        // appears, nothing is written.
        if (appname.indexOf("@" + servername) < 0) {
            int idx = appname.indexOf('@');
            if (idx > 0) {
                appname = appname.substring(0, idx);
            }
            this.jaminfo.setProperty("AppName", appname + "@" + servername);
            this.save();
        }
    }

    /**
     * jaminfoを指定ファイルに出力する。
     * @throws Exception
     */
    public void save() throws Exception {
        FileOutputStream os = new FileOutputStream(this.jamfile);
        try {
            // Each key is written as a "key = value" line in ms932, overwriting the base file.
            // Lines follow the key set's hash order, not the order of the loaded file.
            Object[] list = this.jaminfo.keySet().toArray();
            for (int i = 0; i < list.length; i++) {
                String line =
                    list[i] + " = " + this.jaminfo.getProperty(list[i].toString()) + "\n";
                os.write(line.getBytes("ms932"));
            }
        } finally {
            os.close();
        }
    }

    /**
     * 指定ファイルに配信用ジャムファイルを作成する
     * @param outfile 出力ファイル
     * @param drawarea 描画領域
     * @param spsize ホームスペースサイズ
     * @param sdsupport SaveData使用時の設定内容
     * @throws Exception
     */
    public void writeFile(File outfile, String drawarea, String spsize,
        boolean sdsupport) throws Exception {
        log.info("make jamfile=" + outfile.getName());
        FileOutputStream os = new FileOutputStream(outfile);
        try {
            // These entries go into the shared jaminfo, so they persist into later writes and
            // saves. UseStorage is removed when sdsupport is false, so no earlier value carries
            // into this file.
            this.jaminfo.put("DrawArea", drawarea);
            this.jaminfo.put("SPsize", spsize);
            this.jaminfo.put("AppParam", outfile.getName());
            this.jaminfo.put("LaunchAt", "I " + getTimerInterval());
            if (sdsupport) {
                this.jaminfo.put("UseStorage", "ext");
            } else {
                this.jaminfo.remove("UseStorage");
            }
            Object[] list = this.jaminfo.keySet().toArray();
            for (int i = 0; i < list.length; i++) {
                String line =
                    list[i] + " = " + this.jaminfo.getProperty(list[i].toString()) + "\n";
                os.write(line.getBytes("ms932"));
            }
        } finally {
            os.close();
        }
    }

    /**
     * ジャムファイルを作成する。
     * @param newfile 作成先ジャムファイル名
     * @param drawarea 描画領域
     * @param spsize ホームスペースサイズ
     * @param sdsupport SaveData対応(DoCoMo用)
     * @throws Exception
     */
    public void makeJam(String newfile, String drawarea, String spsize,
        boolean sdsupport) throws Exception {
        File orgfile = new File(this.jamfile);
        String path = orgfile.getParent();
        // The output sits in the base jam file's directory: newfile "a.jam" beside
        // "conf/w2ch_client.jam" becomes "conf/a.jam".
        File outfile = new File(path + File.separatorChar + newfile);
        if (!outfile.exists()) {
            this.writeFile(outfile, drawarea, spsize, sdsupport);
        } else {
            // ジャムファイルが更新されていれば新規に作成する
            if (outfile.lastModified() < orgfile.lastModified()) {
                this.writeFile(outfile, drawarea, spsize, sdsupport);
            } else {
                log.info("not update jamfile=" + outfile.getName());
            }
        }
    }

    /**
     * AppVerを取得する。
     * @return AppVer
     */
    public String getAppVersion() {
        return this.jaminfo.getProperty("AppVer");
    }
}
