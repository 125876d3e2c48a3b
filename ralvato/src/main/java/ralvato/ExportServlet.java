/*
 * Stores the posted body, decoded as ms932, in the session under expdat and writes back the
 * session id. A later request to ExportDataServlet in the same session then reads that text.
 */
package ralvato;

import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 送信されたデータをセッションに保存し、セッションIDを返す
 * 
 */
public class ExportServlet extends BaseServlet {

	private static final long serialVersionUID = 1L;
	private static Log log = LogFactory.getLog(ExportServlet.class);

	@Override
	protected void doAction(HttpServletRequest req, HttpServletResponse res)
			throws Exception {
		log.debug("doAction start.");
		ExportBean exp = new ExportBean();
		byte[] expdata = exp.getExportDat(req);
		String expstr = new String(expdata, "ms932");
		res.setContentType("application/octet-stream");
		OutputStream os = res.getOutputStream();
		try {
			// セッション取得
			HttpSession session = req.getSession(true);
			log.debug("export data=" + expstr);
			session.setAttribute("expdat", expstr);
			String sessionid = session.getId();
			// The response body is only the session id, as ms932 bytes.
			os.write(sessionid.getBytes("ms932"));
		} finally {
			os.close();
		}
		log.debug("doAction finish.");
	}

}
