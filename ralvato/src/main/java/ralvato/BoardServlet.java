/*
 * Answers a request with the board list packed as a jar archive. doAction marks owner requests
 * with an "isowner" header, builds a BoardBean, which fetches the menu, and writes the archive
 * from getBoardJar as an octet stream. The archive holds one entry, "board", made of quoted CSV
 * lines of name, URL and category encoded in MS932.
 */
package ralvato;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 板のリスト情報を取得するためのサーバの窓口です.<br>
 * 
 * 
 */
public class BoardServlet extends BaseServlet {

	/* (非 Javadoc)
	 * @see ralvato.BaseServlet#serialVersionUID
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * ログです.
	 */
	private static Log log = LogFactory.getLog(BoardServlet.class);

	/**
	 * bbsmenuデータのjarバイナリデータを作成して返します.
	 * 
	 * @param blist 板リストです.
	 * @return bbsmenuデータのjarバイナリデータを作成結果です.
	 * @throws Exception 例外です.
	 */
	private byte[] getBoardJar(List<BoardBean.Board> blist) throws Exception{
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try{
			
			JarOutputStream jar = new JarOutputStream(baos);
			try{
			
				JarEntry entry = new JarEntry("board");
				jar.putNextEntry(entry);
				
				try{
					
					
					// st becomes the index of the first board whose URL contains the irc host
					// substring after position 0; if there is none, it stays 0 and the later loops
					// scan the whole list.
					int st=0;
					for(int i=0; i<blist.size(); i++){
						
						BoardBean.Board b = blist.get(i);
						if(b.getUrl().indexOf("irc.2ch")>0){
							st = i;
							break;
						}
						// Before that index, boards from the two hosts tested here are left out.
						if(b.getUrl().indexOf("http://chbox.jp/")>=0 || "http://www.bbspink.com/".equals(b.getUrl())){
							continue;
						}
						String line = "\"" + b.getBoard() + "\",\"" + b.getUrl() + "\",\"" + b.getCategory()
						+ "\"\n";
						jar.write(line.getBytes("ms932"));
					}

					// From st onward, only boards whose URL holds the given host after position 0
					// are written, first for one host and then for the other, each skipping the
					// entry named "TOPページ".
					for(int i=st; i<blist.size(); i++){
						
						BoardBean.Board b = blist.get(i);
						
						// bbspink.comの板のみ追加する(TOPページは除く)
						if(b.getUrl().indexOf("bbspink.com")<=0 || "TOPページ".equals(b.getBoard())){
							continue;
						}
						
						String line = "\"" + b.getBoard() + "\",\"" + b.getUrl() + "\",\"" + b.getCategory()
						+ "\"\n";
						jar.write(line.getBytes("ms932"));
					}

					for(int i=st; i<blist.size(); i++){
						
						BoardBean.Board b = blist.get(i);
						// machi.toの板のみ追加する(TOPページは除く)
						if(b.getUrl().indexOf("machi.to")<=0 || "TOPページ".equals(b.getBoard())){
							continue;
						}
						String line = "\"" + b.getBoard() + "\",\"" + b.getUrl() + "\",\"" + b.getCategory()
						+ "\"\n";
						jar.write(line.getBytes("ms932"));
					}
					
				}finally{
				
					
					jar.closeEntry();
				}
			}finally{
			
				jar.close();
			}
			
		}finally{
			
			baos.close();
		}
			
		// The entry and then the archive are closed before toByteArray, so the jar's trailing
		// directory is included in the returned bytes.
		return baos.toByteArray();
	}
	
	/*
	 * (非 Javadoc)
	 * 
	 * @see ralvato.BaseServlet#doAction(javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void doAction(HttpServletRequest req, HttpServletResponse res) throws Exception {

		log.debug("doAction start");
		
		res.setContentType("application/octet-stream");

		// The request encoding is set before getParameter so that "utn" decodes as Windows-31J.
		req.setCharacterEncoding("Windows-31J");

		OutputStream os = res.getOutputStream();

		try{
			
			String utn = req.getParameter("utn");
			log.info("utn=" + utn);
			
			if(BaseServlet.isOwner(utn)){
				// Headers are set before any body bytes are written, while the response can still
				// take them.
				res.setHeader("isowner", "true");
				
				log.info("owner mode");
			}
			
			// The menu is fetched anew for every request.
			BoardBean bb = new BoardBean();
			List<BoardBean.Board> blist = bb.getBoardList();
			
			byte[] jar = getBoardJar(blist);
			log.debug("jar.length=" + jar.length);
			
			os.write(jar);
			
		}finally{
			
			os.close();
		}

		log.debug("doAction finish");
	}

}
