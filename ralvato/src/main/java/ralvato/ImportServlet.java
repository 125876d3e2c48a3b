/*
 * Handles an import request: ExportBean derives a target URL from the request, decoded from ms932
 * bytes, clears cookies for it and fetches it, and the fetched bytes are returned as plain text in
 * windows-31j.
 */
package ralvato;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ImportServlet extends BaseServlet{
	private static Log log = LogFactory.getLog(ImportServlet.class);  
	private static final long serialVersionUID = -166565712069363791L;

	@Override
	protected void doAction(HttpServletRequest req, HttpServletResponse res)  
	throws Exception {  
		log.info("doAction start");
		ExportBean exp = new ExportBean();
		exp.dumpCookie();
		String url = new String(exp.getExportDat(req),"ms932");
		exp.clearCookie(url);
		log.info("url="+url);
		exp.dumpCookie();
		byte[]expdat = exp.getObject(url, false);
		// Decoded as ms932 and re-encoded by the writer as windows-31j, which Java treats as the
		// same charset under another name.
		String expstr = new String(expdat,"ms932"); 	  
		res.setContentType("text/plain;charset=windows-31j");
		PrintWriter out =  res.getWriter();
	    try{
	    	out.print(expstr);
		}finally{
			out.close();
		}
   	    log.info("doAction finish");
	}		
}
