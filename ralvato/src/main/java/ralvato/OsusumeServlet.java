/*
 * Fetches the page named by the url parameter and returns the section that starts at one fixed
 * heading, as windows-31j HTML. checkDoCoMo is overridden to accept every request.
 */
package ralvato;

import java.io.PrintWriter;
import java.net.URLDecoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * おすすめを表示するためのサーブレット。
 */
public class OsusumeServlet extends BaseServlet {

    private static final long serialVersionUID = 1L;

    @Override
    public boolean checkDoCoMo(HttpServletRequest request) {
        // 常におkにする
        return true;
    }

    @Override
    protected void doAction(HttpServletRequest request,
                            HttpServletResponse response) throws Exception {
        String slip = "1-2";

        // urlパラメータからおすすめがあるページを探してhtmlに出力する。
        String url = request.getParameter("url");
        if (url != null) {
            url = URLDecoder.decode(url, "utf-8");
            // The fixed suffix "1-2" is appended to the decoded URL before fetching. Without a url
            // parameter, nothing is written to the response.
            url = url + slip;
            
            HtmlBean bean = new HtmlBean();
            byte[] obj = bean.getObject(url, false);
            String text = new String(obj, "ms932");
            String ret = "見つかりません。\r\n";

            int idx0 = text.indexOf("<hr>\n■ おすすめ２ちゃんねる");
            if (idx0 >= 0) {
                // Searching from idx0 + 5 skips the opening "<hr>" and its newline, so the next
                // "<hr>" ends the section. If either marker is missing, the not-found text is
                // sent.
                int idx1 = text.indexOf("<hr>", idx0 + 5);
                if (idx1 >= 0) {
                    ret = text.substring(idx0, idx1);
                }
            }

            // 出力
            response.setContentType("text/html;charset=windows-31j");
            PrintWriter out = response.getWriter();
            try {
                out.print(ret);
            } finally {
                out.close();
            }
        }
    }
}
