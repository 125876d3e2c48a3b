/*
 * Returns the text that ExportServlet stored under the session attribute expdat, as plain text.
 * doGet logs start and finish around doAction and turns any Throwable from it into a 404.
 */
package ralvato;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * セッションに保存されたエクスポートデータを返す
 * 
 */
public class ExportDataServlet extends BaseServlet {

	private static final long serialVersionUID = 1L;
	private static Log log = LogFactory.getLog(ExportDataServlet.class);

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		log.info(req.getRemoteHost() + ":" + req.getContextPath()
				+ req.getServletPath() + ":" + req.getQueryString() + " start.");
		try {
			doAction(req, res);
		} catch (Throwable e) {
			e.printStackTrace();
			log.error(e.getMessage(), e);
			res.sendError(HttpServletResponse.SC_NOT_FOUND);
		}
		log.info(req.getRemoteHost() + ":" + req.getContextPath()
				+ req.getServletPath() + ":" + req.getQueryString()
				+ " finish.");
	}

	@Override
	protected void doAction(HttpServletRequest req, HttpServletResponse res)
			throws Exception {
		log.debug("doAction start");
		// windows-31j is the Java name for the same charset as ms932, which ExportServlet used to
		// decode the data.
		res.setContentType("text/plain;charset=windows-31j");
		PrintWriter out = res.getWriter();
		try {
			// セッション取得
			HttpSession session = req.getSession(true);
			log.debug("sessionid=" + session.getId());
			String expdat = (String) session.getAttribute("expdat");
			out.print(expdat);
		} finally {
			// Closing the writer in finally ends the response even if reading the session fails.
			out.close();
		}
		log.debug("doAction finish");
	}

}
