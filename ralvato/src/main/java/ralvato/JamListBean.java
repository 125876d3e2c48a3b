/*
 * Chooses a jam file name for a user agent from the shared jamlist taken from BaseServlet. Each
 * row holds a space size in bytes, a size label and then one or more regular expressions.
 */
package ralvato;

import java.util.regex.Pattern;

public class JamListBean {

    /** ジャムリスト */
    private String[][] jamlist = null;

    /**
     * コンストラクタ
     */
    public JamListBean() {
        this.jamlist = BaseServlet.getJamlist();
    }

    /**
     * ジャムファイル名を取得する。
     * @param useragent UserAgent
     * @return ジャムファイル名
     */
    public String getJamFile(String useragent) {
        String jamname = "w2ch_client.jam";
        // jamlistからuseragentにマッチするものを選ぶ
        for (int i = 0; i < jamlist.length; i++) {
            String[] jam = jamlist[i];
            boolean match = false;
            for (int j = 2; j < jam.length; j++) {
                Pattern p = Pattern.compile(jam[j]);
                if (p.matcher(useragent).find()) {
                    match = true;
                    break;
                }
            }
            if (match) {
                jamname = getJamname(jamlist[i]);
                break;
            }
        }
        return jamname;
    }

    /**
     * ジャムリストを取得する。
     * @return ジャムリスト
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings
    public String[][] getJamList() {
        return this.jamlist;
    }

    /**
     * ジャムファイル名を作成する。
     * @param jam jamlistの要素
     * @return ジャムファイル名
     */
    public String getJamname(String[] jam) {
        // jamlistの要素
        int spsize = Integer.parseInt(jam[0]);
        String ssize = jam[1];

        // ジャムファイル名を作成する
        String jamname = JamBean.JAM_BASENAME + "_" + (spsize / 1024) + "_" + ssize;
        jamname += ".jam";

        return jamname;
    }
}
