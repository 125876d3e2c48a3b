/*
 * Takes a post request from the client and forwards it to the board through WriteBean, but only
 * when isOwner accepts the utn parameter; otherwise it replies with a fixed no-permission message.
 * The board's reply page is passed through HtmlBean.getWriteResult before it is sent back as
 * windows-31j HTML.
 */
package ralvato;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WriteServlet extends BaseServlet {

	private static final long serialVersionUID = -8526715070370891110L;
	private static Log log = LogFactory.getLog(WriteServlet.class);

	/*
	 * (non Javadoc)
	 * @see ralvato.BaseServlet#doAction(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void doAction(HttpServletRequest req, HttpServletResponse res) throws Exception {

		// Must be set before the first getParameter call, so that the form values decode as
		// windows-31j.
		req.setCharacterEncoding("windows-31j");

		final String path = getServletContext().getRealPath("/");
		WriteBean bean = new WriteBean(path);
		HtmlBean htmlbean = new HtmlBean();

		final String server  = req.getParameter("server");
		final String bbs     = req.getParameter("bbs");
		final String key     = req.getParameter("key");
		final String name    = req.getParameter("name");
		final String mail    = req.getParameter("mail");
		final String content = req.getParameter("content");
		final String utn     = req.getParameter("utn");

		res.setContentType("text/html;charset=windows-31j");

		PrintWriter out = res.getWriter();
		try {
			if (isOwner(utn)) {
				log.info("write to server=" + server);
				final String html = bean.write("http://" + server + "/", bbs, key, name, mail, content);

				final String result = htmlbean.getWriteResult(html);
				out.write(result);
			} else {
				log.error("bad owner.");
				out.println("書き込み権限がありません。");
			}
		} finally {
			out.close();
		}
	}
}
