/*
 * Downloads a PDF through the base class's getObject, without the gzip flag, and extracts its text
 * with PDFBox.
 */
package ralvato;

import java.io.ByteArrayInputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pdfbox.pdmodel.PDDocument;
import org.pdfbox.util.PDFTextStripper;

public class PdfBean extends BaseBean {

    private static final long serialVersionUID = 1L;

    /** logger */
    private static Log log = LogFactory.getLog(PdfBean.class);

    /**
     * PDFをテキストに変換する。
     * @param url PDFのURL
     * @param contenttype contentType
     * @return PDFファイルのテキスト
     * @throws Exception 
     */
    public String getText(String url, String contenttype) throws Exception {
        log.debug("pdf convert = " + url);
        String text = null;
        byte[] pdf = getObject(url, false);
        ByteArrayInputStream bais = new ByteArrayInputStream(pdf);
        try {
            // The document is closed before the byte stream, and each close runs even if parsing
            // or extraction throws. The stripper returns the text of all pages.
            PDDocument doc = PDDocument.load(bais);
            try {
                PDFTextStripper ts = new PDFTextStripper();
                text = ts.getText(doc);
            } finally {
                doc.close();
            }
        } finally {
            bais.close();
        }
        return text;
    }
}
