/*
 * Serves dat data for a url. Once the url passes checkRejectURL, it reads the range parameters and
 * asks DatBean for the bytes. It reports thread speed and response numbers in headers. A body with
 * a block-size prefix is sent only when the client's maxresno differs from the bean's; otherwise
 * the response is a redirect or not-modified status.
 */
package ralvato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DatServlet extends BaseServlet {

	private static final long serialVersionUID = 1L;
	private static Log log = LogFactory.getLog(DatServlet.class);

	/**
	 * datのデータを取得して送信する
	 */
	@Override
	protected void doAction(HttpServletRequest req, HttpServletResponse res)
			throws Exception {
		String url = req.getParameter("url");
		log.info("dat url=" + url);
		if (!checkRejectURL(res, url)) {
			return;
		}

		String path = getServletContext().getRealPath("/");
		res.setContentType("application/octet-stream");
		
		// start, finish and maxresno are required; a missing or non-numeric value makes parseInt
		// throw out of doAction.
		int start = Integer.parseInt(req.getParameter("start"));
		int finish = Integer.parseInt(req.getParameter("finish"));
		// A start at or past finish widens the range; for example start=500 and finish=200 give
		// finish=1500.
		if (start >= finish) {
			finish = start+1000;
		}
		String slast = req.getParameter("last");
		// last defaults to 1001 when the parameter is absent or empty.
		int last = 1001;
		if (slast != null && slast.length() != 0) {
			last = Integer.parseInt(slast);
		}
		int maxresno = Integer.parseInt(req.getParameter("maxresno"));
		String diff = req.getParameter("diff");
		DatBean bean = DatBean.newInstance(url);
		// The bean gets the requested start before diff mode may replace it.
		bean.setLivedoorStart(start);
		if ("1".equals(diff)) {
			// Integer division rounds down to the hundred-block holding maxresno; for example 1234
			// gives 1201.
			start = maxresno/100*100+1;
		}
			
		byte[] jardat = bean.getDatFile(url, start, finish, last, path);
		res.setHeader("thread-speed", bean.getThreadSpeed());
		res.setHeader("max-resno", Integer.toString(bean.getMaxResNo()));
		res.setHeader("readed-max-resno", Integer.toString(bean.getReadedMaxResNo()));
		if (jardat != null) {
			log.debug("compare resno "+maxresno+","+bean.getMaxResNo());
			// Equal counts mean the client already has every response, so no body is sent.
			if (maxresno != bean.getMaxResNo()) {
				log.debug("send dat file.");
				byte[] obj = getDatImg(bean, jardat);
				sendLargeObject(req, res, obj);
			} else {
				log.debug("not send dat file.");
				res.sendError(HttpServletResponse.SC_NOT_MODIFIED);
			}
		} else {
			int stat = bean.getResponseCode();
			// An upstream 302 or 404 is answered with 302; every other status becomes 304.
			if (stat == HttpServletResponse.SC_MOVED_TEMPORARILY || stat == HttpServletResponse.SC_NOT_FOUND) {
				res.sendError(HttpServletResponse.SC_MOVED_TEMPORARILY);
			} else {
				res.sendError(HttpServletResponse.SC_NOT_MODIFIED);
			}
		}
	}

	/**
	 * datをつくる 
	 * 各ブロックのサイズを6桁の10進数で並べ、その後にdatのデータを続ける。
	 * 
	 * @param bean
	 * @param jardat
	 * @return
	 * @throws IOException
	 */
	private byte[] getDatImg(DatBean bean, byte[] jardat)
			throws IOException {
		// The body is each block size as six zero-padded digits (4321 becomes "004321"), followed
		// by the dat bytes.
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
			int[] blocksize = bean.getBlockSize();
			for(int i=0; i<blocksize.length; i++) {
				// 10進数桁数固定
				DecimalFormat fmt = new DecimalFormat("000000");
				String h = fmt.format(blocksize[i]);
				log.debug("h="+h);
				os.write(h.getBytes("ms932"));
			}
			os.write(jardat);
		} finally {
			os.close();
		}
		return os.toByteArray();
	}

}
