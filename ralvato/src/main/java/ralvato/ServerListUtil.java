/*
 * Holds a static server list and turns it into HTML links in random order; each row has a label at
 * index 0 and a URL at index 1. setServerList must be called before links are produced. Until
 * then, getServerListLink returns an empty string.
 */
package ralvato;

import java.security.SecureRandom;
import java.util.Date;

public final class ServerListUtil {

    /** サーバー一覧 */
    private static String[][] serverList = null;

    /**
     * コンストラクタ
     */
    private ServerListUtil() {
    }

    /**
     * サーバー一覧を取得する。
     * @return サーバー一覧
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings
    public static String[][] getServerList() {
        return serverList;
    }

    /**
     * サーバー一覧を設定する。
     * @param serverList サーバー一覧
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings
    public static void setServerList(String[][] serverList) {
        ServerListUtil.serverList = serverList;
    }

    /**
     * serverListをランダムに並べ替えたものを返す。
     * @return サーバーリスト
     */
    private static String[][] shuffle() {
        int servers = serverList.length;
        // Copying the row references leaves the shared list's order untouched while the copy is
        // shuffled.
        String[][] ret = new String[servers][];
        for (int i = 0; i < servers; i++) {
            ret[i] = serverList[i];
        }
        // ランダムに要素を入れ替える
        SecureRandom rnd = new SecureRandom();
        rnd.setSeed(new Date().getTime());
        // A fixed 100 random swaps mix the order. With a single server, both indexes are always 0.
        for (int i = 0; i < 100; i++) {
            int i0 = rnd.nextInt(servers);
            int i1 = rnd.nextInt(servers);
            String[] tmp = ret[i0];
            ret[i0] = ret[i1];
            ret[i1] = tmp;
        }
        return ret;
    }

    /**
     * サーバーリストからリンクを作成する。
     * @param server 除外するサーバー（自分自身）
     * @return リンク
     */
    public static String getServerListLink(String server) {
        StringBuilder sb = new StringBuilder();
        if (serverList != null && serverList.length > 0) {
            String[][] list = shuffle();
            for (int i = 0; i < list.length; i++) {
                // Rows whose URL contains the given server as a substring are skipped, so the page
                // does not link to itself.
                if (list[i][1].indexOf(server) < 0) {
                    sb.append("<a href=\"");
                    sb.append(list[i][1]);
                    sb.append("\">");
                    sb.append(list[i][0]);
                    sb.append("</a><br/>\n");
                }
            }
        }
        return sb.toString();
    }
}
