/*
 * Reads the whole request body into bytes through the inherited getStream, and closes the input
 * stream even when reading throws.
 */
package ralvato;

import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;

public class ExportBean extends BaseBean {

	private static final long serialVersionUID = -4382892748988918719L;
	
	/**
	 * 送信されてきたデータを取得
	 * @param req
	 * @return
	 * @throws Exception
	 */
	public byte[] getExportDat(HttpServletRequest req) throws Exception {
		InputStream is = req.getInputStream();
		byte[] ret = null;
		try {
			ret = getStream(is);
		} finally {
			is.close();
		}
		return ret;
	}
}
