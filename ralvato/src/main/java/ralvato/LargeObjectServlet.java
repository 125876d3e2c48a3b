/*
 * Answers each request by passing it to the base class's sendLargeObject with null as the third
 * argument.
 */
package ralvato;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * LargeObjectServlet
 * 大きなオブジェクトを送信するサーブレット。
 */
public class LargeObjectServlet extends BaseServlet {

    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = 4341662709358744992L;

    @Override
    protected void doAction(HttpServletRequest req, HttpServletResponse res)
            throws Exception {
        this.sendLargeObject(req, res, null);
    }
}
