/*
 * Fetches a remote URL and returns it in a form the client can show: text for HTML, plain text,
 * PDF and movie links, and a shrunk JPEG for images. doAction first asks HtmlBean for the URL's
 * content type, then dispatches on it; an unknown or missing type ends in a 404. For images,
 * getImage either shrinks the whole picture to w×h or serves it in parts. Part 0 fetches, shrinks
 * and caches the image under the utn's media path, and later parts are cut from that cached file,
 * so part 0 must come first for a given utn.
 */
package ralvato;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WebServlet extends BaseServlet {

	private static final long serialVersionUID = 1L;
	private static Log log = LogFactory.getLog(WebServlet.class);


	/**
	 * Returns JPEG bytes; width and height are the bounds handed to ImageBean, and part is a
	 * decimal index or null.
	 */
	protected byte[] getImage(String url, String referer, int width, int height, String part, String utn) throws Exception {

		ImageBean ibean = new ImageBean();

		byte []img = null;
		if (part == null) {
			ibean.setReferer(referer);
			BufferedImage iimage = ibean.readImage(url);
			BufferedImage oimage = ibean.getReducedJPEGImage(iimage, width, height);
			img = ibean.getImageBytes(oimage);
		} else {
			int p = Integer.parseInt(part);

			final String path = getServletContext().getRealPath("/");

			// part 0は画像を縮小してキャッシュし、他のpartはキャッシュした画像から切り出します
			BufferedImage oimage = null;
			// The cache file name is fixed, so each utn holds one cached image at a time, and a
			// new part 0 overwrites it.
			String imgfile = ibean.getMediaPath(path, utn) + File.separator + "x4image.jpg";
			if (p == 0) {
				BufferedImage iimage = ibean.readImage(url);
				oimage = ibean.getX4ReducedJPEGImage(iimage, width, height);
				OutputStream os = new FileOutputStream(imgfile);
				try {
					ImageIO.write(oimage, "JPG", os);
				} finally {
					os.close();
				}
			} else {
				log.debug("loadImage file=" + imgfile);
				// Parts other than 0 never fetch the URL; they rely on the file written by an
				// earlier part 0.
				oimage = ibean.loadImage(imgfile);
			}
			img = ibean.getImagePart(oimage, p);
		}

		return img;
	}

	/*
	 * (non Javadoc)
	 * @see ralvato.BaseServlet#doAction(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void doAction(HttpServletRequest req, HttpServletResponse res) throws Exception {

		log.debug("doAction start.");

		String url = req.getParameter("url");
		String utn = req.getParameter("utn");
		String referer = req.getParameter("ref");
		if (referer != null) {
			referer = referer.trim();
		}

		log.info("url=" + url);
		log.info("utn=" + utn);
		log.info("referer=" + referer);

		HtmlBean bean = new HtmlBean();
		bean.setReferer(referer);
		bean.getObjectInfo(url, false);

		String contenttype = bean.getContenttype();

		if (contenttype != null) {
			// Lower-cased so the substring checks below ignore case; their order matters, e.g.
			// "image" is tested before PDF and before the movie extension check.
			contenttype = contenttype.toLowerCase();
			log.debug("content-type=" + contenttype);

			if (contenttype.indexOf("text/html") >= 0 || contenttype.indexOf("text/plain") >= 0) {

				res.setContentType("text/plain;charset=windows-31j");
				bean.setReferer(referer);
				String str = bean.getText(url, contenttype);

				if (str != null) {
					PrintWriter out = res.getWriter();
					try {
						out.println(str);
					} finally {
						out.close();
					}
				} else {
					log.debug("sendError(404)");
					res.sendError(HttpServletResponse.SC_NOT_FOUND);
				}
			} else if (contenttype.indexOf("image") >= 0) {

				// Default bounds of 240×240 apply when w or h is absent; a non-numeric value
				// throws NumberFormatException.
				int width  = 240;
				int height = 240;

				final String w = req.getParameter("w");
				final String h = req.getParameter("h");
				if (w != null) {
					width  = Integer.parseInt(w);
				}
				if (h != null) {
					height = Integer.parseInt(h);
				}
				final String p = req.getParameter("p");

				byte []img = getImage(url, referer, width, height, p, utn);

				if (img != null) {
					res.setContentType("image/jpeg");
					OutputStream os = res.getOutputStream();
					try {
						os.write(img);
					} finally {
						os.close();
					}
				} else {
					log.debug("sendError(404)");
					res.sendError(HttpServletResponse.SC_NOT_FOUND);
				}
			} else if (contenttype.indexOf("application/pdf") >= 0) {

				PdfBean pdfbean = new PdfBean();
				res.setContentType("text/plain;charset=windows-31j");
				pdfbean.setReferer(referer);
				String str = pdfbean.getText(url, contenttype);

				if (str != null) {
					PrintWriter out = res.getWriter();
					try {
						out.println(str);
					} finally {
						out.close();
					}
				} else {
					log.debug("sendError(404)");
					res.sendError(HttpServletResponse.SC_NOT_FOUND);
				}

			} else if (bean.isMovieExt(url)) {

				res.setContentType("text/plain;charset=windows-31j");
				bean.setReferer(referer);
				String str = bean.getText(url, contenttype);

				if (str != null) {
					PrintWriter out = res.getWriter();
					try {
						out.println(str);
					} finally {
						out.close();
					}
				} else {
					log.debug("sendError(404)");
					res.sendError(HttpServletResponse.SC_NOT_FOUND);
				}

			} else {
				log.debug("sendError(404)");
				res.sendError(HttpServletResponse.SC_NOT_FOUND);
			}
		} else {
			log.debug("sendError(404)");
			res.sendError(HttpServletResponse.SC_NOT_FOUND);
		}

		log.debug("doAction finish.");
	}
}
