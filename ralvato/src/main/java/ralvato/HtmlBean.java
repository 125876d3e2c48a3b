/*
 * Fetches an HTML page over HTTP, parses it with the htmlparser library and flattens the node tree
 * into one plain-text buffer, in which links become numbered anchor markers built from DatBean's
 * delimiters. getText(url, contenttype) is the entry point: it resets the buffer, picks a charset
 * from the content type, a meta tag or fallbacks, and walks the tree with the recursive
 * getText(NodeList). Pages from one special-cased search host take a separate walk (getFind2ChText
 * and its helpers) that keeps only titles, hit lines and page links. The buffer, anchor counter,
 * page URL, detected encoding and hit total are instance fields shared by all helpers, so an
 * instance serves one conversion at a time.
 */
package ralvato;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.htmlparser.Node;
import org.htmlparser.Parser;
import org.htmlparser.Tag;
import org.htmlparser.nodes.RemarkNode;
import org.htmlparser.nodes.TextNode;
import org.htmlparser.tags.Bullet;
import org.htmlparser.tags.BulletList;
import org.htmlparser.tags.FrameSetTag;
import org.htmlparser.tags.FrameTag;
import org.htmlparser.tags.HeadingTag;
import org.htmlparser.tags.ImageTag;
import org.htmlparser.tags.LinkTag;
import org.htmlparser.tags.MetaTag;
import org.htmlparser.tags.ScriptTag;
import org.htmlparser.tags.Span;
import org.htmlparser.tags.StyleTag;
import org.htmlparser.tags.TableColumn;
import org.htmlparser.tags.TableHeader;
import org.htmlparser.tags.TableRow;
import org.htmlparser.tags.TableTag;
import org.htmlparser.tags.TitleTag;
import org.htmlparser.util.EncodingChangeException;
import org.htmlparser.util.NodeList;

public class HtmlBean extends BaseBean {
	private static final long serialVersionUID = 1L;
	private static Log log = LogFactory.getLog(HtmlBean.class);  
	/**
	 * Output buffer that every append helper writes to; both public entry points replace it with a
	 * new builder before converting, so it is null until one of them runs.
	 */
	private StringBuilder htmlText = null;
	/**
	 * Running anchor number, printed zero-padded to four digits in each marker; no method resets
	 * it, so numbers keep rising across conversions on the same instance.
	 */
	private int anchorNo = 0;
	/**
	 * Page URL after search-query rewriting; frame and span targets are resolved against its
	 * directory.
	 */
	private String htmlurl = null;
	
	public HtmlBean(){
		setFollowRedirects(true);
	}
	
	/**
	 * Returns the URL up to, but not including, its last slash: a/b/c.html gives a/b. A URL with
	 * no slash comes back whole. Callers add any separator themselves.
	 */
	private String getBasePath(){
		String ret = htmlurl; 
		int idx = htmlurl.lastIndexOf("/");
		if (idx >= 0){
			ret = htmlurl.substring(0, idx);
		}
		return ret;
	}
	
	/**
	 * Derives a fallback link label from the last path segment, ignoring one trailing slash:
	 * x/y/z/ and x/y/z both give z. An empty string stays empty.
	 */
	private String convertURL(String u){
		String url = u;
		String ret = null;
		int len = url.length();
		if (len > 0 && url.charAt(len-1) == '/'){
			url = url.substring(0, len-1);
		}
		int objidx = url.lastIndexOf('/');
		if (objidx >= 0){
			ret = url.substring(objidx+1);
		} else{
			ret = url;
		}			
		return ret;							
	}
	
	/**
	 * Writes one anchor marker: begin delimiter, four-digit sequence number, target with &amp;
	 * decoded to &, target-end delimiter, label, end delimiter. With anchorNo at 7 the number part
	 * is 0007. The label here is the target's last segment.
	 */
	private void addLink(String url){
		htmlText.append(DatBean.ANCHOR_BEGIN);			
		DecimalFormat fmt = new DecimalFormat("0000");
		htmlText.append(fmt.format(anchorNo++));
		htmlText.append(url.replaceAll("&amp;","&"));
		htmlText.append(DatBean.ANCHOR_TARGET_END);
		String alt = convertURL(url);
		htmlText.append(alt);
		htmlText.append(DatBean.ANCHOR_END);
	}
	
	/**
	 * Same marker as the one-argument form, but the caller's label is appended as given.
	 */
	private void addLink(String url,String alt){
		htmlText.append(DatBean.ANCHOR_BEGIN);			
		DecimalFormat fmt = new DecimalFormat("0000");
		htmlText.append(fmt.format(anchorNo++));
		htmlText.append(url.replaceAll("&amp;","&"));
		htmlText.append(DatBean.ANCHOR_TARGET_END);
		htmlText.append(alt);
		htmlText.append(DatBean.ANCHOR_END);		
	}
	
	/**
	 * Emits a link as an anchor wrapped in angle brackets, labelled by its trimmed,
	 * entity-converted link text or, when that is empty, by the last URL segment. A link with no
	 * target produces nothing.
	 */
	private void addAnchor(Node n){
		LinkTag lt = (LinkTag)n;
		String link = lt.getLink();
		if (link != null && link.length() != 0){
			htmlText.append('<');	
			String t = lt.getLinkText();
			if (t != null && t.length() != 0){
				addLink(lt.getLink(),convertAmp(t.trim()));
			}else{
			    addLink(lt.getLink());
			}
			htmlText.append('>');
		}							
	}
	
	/**
	 * Recursive walk that writes text in document order. Block-like elements add line breaks,
	 * table cells add a space, links, frames and images become anchors, and other containers are
	 * simply descended into.
	 */
	private void getText(NodeList list){ 
		if (list == null)	return;
	    for (int i = 0;i < list.size ();i++){
	      Node n = list.elementAt (i);
		  if (n instanceof Tag){
	        Tag t = (Tag)n;
	        String tagname = t.getTagName();
	        // Checking the last character keeps consecutive break tags from producing blank lines;
	        // on an empty buffer no newline is added.
	        if (tagname.equalsIgnoreCase("br") ||
	           tagname.equalsIgnoreCase("dt") ||
	           tagname.equalsIgnoreCase("dd")){
	           int last = htmlText.length()-1;
               if (last >= 0){  			   			       
			      if (htmlText.charAt(last) != '\n'){
			         htmlText.append('\n');
			      }
			   }
			  }	
		   }
	      if (n instanceof TitleTag){
	         TitleTag title = (TitleTag) n;
			 String str = title.getStringText().trim();
			 str = convertAmp(str);
	         // The title is set off in corner brackets on its own line.
	         htmlText.append("【"+str+"】\n");
	      }
	      else if (n instanceof RemarkNode ||
	          n instanceof ScriptTag ||
	          n instanceof StyleTag){
	    	  // comments, scripts and styles produce no text
	      }
	      else if (n instanceof BulletList){
	     	  htmlText.append('\n');
	     	  NodeList child = n.getChildren();
	     	  if (child != null){
	     	  	getText(child);
	     	  }
	      }
	 	  else if (n instanceof Bullet){
	 	  	NodeList child = n.getChildren();
	     	if (child != null){
	     		getText(child);
	     	}
	     	htmlText.append('\n');	 	  	
	      }
	      else if (n instanceof LinkTag){
	        // The anchor already carries the link text, and text nodes whose parent is a link are
	        // skipped below, so descending here adds only nested non-text content such as images.
	        addAnchor(n);
	 		NodeList child = n.getChildren();
	 		if (child != null){
	 			getText(child);
	 		}
	      }
	      else if (n instanceof TableTag){
			NodeList child = n.getChildren();
			if (child != null){
				getText(child);
			}
			htmlText.append('\n');
		  }	
	      else if (n instanceof TableRow){
			htmlText.append('\n');
			NodeList child = n.getChildren();
			if (child != null){
				getText(child);
			}
		  }
	      else if (n instanceof Span){
			// Spans are handled apart because their target can sit in an onclick handler rather
			// than an href.
			setSpan(n);
		  }							  	
	      else if (n instanceof TableColumn ||
		      	 n instanceof TableHeader){
			NodeList child = n.getChildren();
			if (child != null){
				getText(child);
			}
			htmlText.append(' ');
		  }
	      else if (n instanceof FrameSetTag){
			NodeList child = n.getChildren();
			if (child != null){
				getText(child);
			}
		  }
	      else if (n instanceof FrameTag){
			// The frame source is treated as relative: it is joined to the page directory with a
			// slash and labelled by the frame name when one is present.
			FrameTag f = (FrameTag)n;
			String name = f.getAttribute("name");
			String src = f.getAttribute("src");
			String u = getBasePath()+"/"+src;
			if (name != null){
				addLink(u,name);
			}else{
				addLink(u);
			}
			htmlText.append('\n');
		  }
	      else if (n instanceof ImageTag){
				ImageTag it = (ImageTag)n;	
				// Images become a bracketed anchor to the image URL, labelled by the trimmed alt
				// text or, without one, by the file name.
				htmlText.append('[');
				String alt = it.getAttribute("alt");
				if (alt != null && alt.length() != 0){
					alt = alt.trim();
					alt = convertAmp(alt);
					addLink(it.getImageURL(),alt);
				}else{
					addLink(it.getImageURL());
				}
				htmlText.append(']');
		  }
	      else if (n instanceof TextNode){
			TextNode tn = (TextNode)n;	
			Node pn = tn.getParent();
			// Text inside a link was already written as the anchor label, so it is skipped here to
			// avoid printing it twice.
			if (!(pn instanceof LinkTag)){
				String text = tn.getText().trim();
				if (text.length() != 0){
					// Whitespace-only text is dropped, but other text is written untrimmed;
					// convertText later removes the whitespace that follows newlines.
					htmlText.append(convertAmp(tn.getText()));
				}
			}
		  }  		
		  else {
			// Headings get a line break before and after their content, again only when the buffer
			// does not already end in one.
			if (n instanceof HeadingTag){
			   int last = htmlText.length()-1;
			   if (last >= 0){  
				   if (htmlText.charAt(last) != '\n'){
				      htmlText.append('\n');
				   }
			   }
			}
	   	    NodeList child = n.getChildren();
			if (child != null){
				getText(child);
			}
			if (n instanceof HeadingTag){
			    int last = htmlText.length()-1;
			    if (last >= 0){  			   			       
				   if (htmlText.charAt(last) != '\n'){
				      htmlText.append('\n');
				   }
				}
			}
		   } 	
	    } 
	}
	
	/**
	 * For a span with onclick, the text between the first and last single quote is appended to
	 * getBasePath() with no separator, so the quoted path must start with a slash: '/x.html' under
	 * directory a/b gives a/b/x.html. The span's inner HTML is the label; without two distinct
	 * quotes nothing is written. Spans without onclick are walked like ordinary containers.
	 */
	private void setSpan(Node n){
		Span span = (Span)n;
		String t = span.getChildrenHTML();
		String onclick = span.getAttribute("onclick");
		if (onclick != null){
		    int idx0 = onclick.indexOf('\'');
		    int idx1 = onclick.lastIndexOf('\''); 
		    if (idx0 >= 0 && idx1 > idx0){
	    		String lt = onclick.substring(idx0+1,idx1);
	    		htmlText.append('<');	
	    		if (t != null && t.length() != 0){
	    			addLink(getBasePath()+lt,convertAmp(t.trim()));
	    		}else{
	    			addLink(getBasePath()+lt);
	    		}
	    		htmlText.append('>');		    	
		    }
		}
		else{	    
		    NodeList child = n.getChildren();
			if (child != null){
				getText(child);
			}
		}
	}
	
	/**
	 * Charset found by the meta-tag scan; it is cleared before each page because the recursive
	 * getEncoding(NodeList) writes it from any depth.
	 */
	private String encoding = null;
	
	/**
	 * Returns what follows the first '=' after "charset", trimmed and lowercased: text/html;
	 * charset=Shift_JIS gives shift_jis. Returns null when there is no charset or no '='. Trailing
	 * parameters are kept; parseHtml cuts at the first semicolon.
	 */
	private String getEncoding(String contenttype){
		String ret = null;
		String content = contenttype.toLowerCase();
		int idx = content.indexOf("charset");
		if (idx >= 0){
			idx = content.indexOf('=',idx);
			if (idx >= 0){
				ret = content.substring(idx+1).trim().toLowerCase();
			}
		}
		return ret;
	}
	
	/**
	 * Depth-first search for http-equiv content-type meta tags, storing each charset found in the
	 * encoding field; recursive results flow through that field, so a later match overwrites an
	 * earlier one. Returns null when nothing matches and the field was cleared beforehand.
	 */
	private String getEncoding(NodeList list){
		for (int i = 0;i < list.size();i++){
		    Node n = list.elementAt (i);
		    if (n instanceof MetaTag){
		    	MetaTag mt = (MetaTag)n;
		    	String httpequiv = mt.getHttpEquiv();
		    	if (httpequiv != null){
		    		httpequiv = httpequiv.toLowerCase();
			    	if ("content-type".equals(httpequiv)){	
		    		    String content = mt.getMetaContent().toLowerCase();
		    		    encoding = getEncoding(content);
			    	}		    		
		    	}
		    }else{
		        NodeList child = n.getChildren();
		    	if (child != null){
		    		getEncoding(child);
		    	}
		    }
		}
		return encoding;
	}
		
	/**
	 * Opens a GET connection with the shared user agent, timeouts and optional referer, and has
	 * the parser read from it in the given charset, using only the part before the first
	 * semicolon. The whole document is parsed before the finally block disconnects. The parser can
	 * throw EncodingChangeException, which getText(String, String) catches.
	 */
	public NodeList parseHtml(String url,String encoding)
	throws Exception{
		NodeList list = null;
		URL u = new URL (url);
		HttpURLConnection conn = (HttpURLConnection)u.openConnection();		
		try{
			conn.setInstanceFollowRedirects(true);
			conn.addRequestProperty("User-Agent", USER_AGENT);
			conn.setRequestMethod("GET");		
			conn.setConnectTimeout(BaseBean.getHttpConnectTimeout());
			conn.setReadTimeout(BaseBean.getHttpReadTimeout());	
			if (getReferer() != null){
				conn.setRequestProperty("Referer",getReferer());
			}	
			Parser parser = new Parser(conn);
			if (encoding != null){
				String[] e = encoding.split(";");
				encoding = e[0];
			}
			parser.setEncoding(encoding);
			list = parser.parse(null);
		}finally{
			conn.disconnect();
		}	
		return list;
	}
	
	/**
	 * Rewrites video search URLs whose query is percent-encoded in ms932 into the UTF-8 form by
	 * decoding and re-encoding the keyword; any other URL is returned unchanged.
	 */
	private String convSearchURL(String url)
	throws Exception{
		String ret = url;
		if (url.indexOf("http://find.2ch.net/") == 0){
			ret = url;
		}else if (url.indexOf("http://www.youtube.com/results?search_query=") == 0) {
			String ekw = url.substring("http://www.youtube.com/results?search_query=".length());
			String kw = URLDecoder.decode(ekw,"ms932");
			ret = "http://www.youtube.com/results?search_query=" + URLEncoder.encode(kw,"utf-8");
		}
		return ret;
	}

	/**
	 * Compares the extension from BaseBean.getExt with four media extensions; the comparison is
	 * case-sensitive and expects the leading dot.
	 */
	public boolean isMovieExt(String url){
		boolean ret = false;
		String ext = getExt(url);
		if (".3gp".equals(ext) || ".mpg".equals(ext) || 
	        ".flv".equals(ext) || ".mp3".equals(ext)){
			ret = true;
		}
		return ret;		
	}
	
	/**
	 * Writes a play-video anchor with the fixed target movie at the top of the output. Returns
	 * false only for direct media files, after also printing their URL in corner brackets, so the
	 * caller skips HTML parsing; video-site pages are still parsed.
	 */
	private boolean checkVideoPage(String url){
		boolean ret = true;
		if (MediaBean.isYoutube(url)){
			htmlText.append("[");
	    	addLink("movie","動画再生");
	    	htmlText.append("]\n");
		} else if (isMovieExt(url)) {
			htmlText.append("[");
	    	addLink("movie","動画再生");
	    	htmlText.append("]\n");
	    	htmlText.append("【");
	    	htmlText.append(url);
	    	htmlText.append("】");
	    	ret = false;
		}	
		return ret;
	}
		
	/**
	 * For one search hit, keeps links as anchors and, from each text node, only the first
	 * parenthesised positive number, such as (12) in "text (12) more"; other nodes are searched
	 * recursively.
	 */
	private void getFind2ChHitText(NodeList list){ 
		if (list == null)	return;
	    for (int i = 0;i < list.size ();i++){
	      Node n = list.elementAt (i);
	      if (n instanceof TextNode){
	    	  TextNode t = (TextNode)n;
	    	  String text = t.getText();
	    	  String pt = "\\([1-9][0-9]*\\)";
	    	  Pattern pattern = Pattern.compile(pt);
	    	  Matcher matcher = pattern.matcher(text);
	    	  if (matcher.find()){
	    		  htmlText.append(matcher.group());
	    	  }	    	  	    		
	      }
	      else if (n instanceof LinkTag){
	        addAnchor(n);
	 		NodeList child = n.getChildren();
	 		if (child != null){
	 			getText(child);
	 		}
	      }
	      else{
	        getFind2ChHitText(n.getChildren());	    	  
	   	  }
	    }
	}	
		
	/**
	 * Walks a pager cell. Links back to the search host whose text is a page number or one of two
	 * navigation labels become anchors; a red font start tag marks the current page, whose bare
	 * number is printed as plain text until the font end tag. Other content goes back to
	 * getFind2ChText.
	 */
	private void getFind2ChPageLink(NodeList list){ 
		if (list == null)	return;
		boolean currentpage = false;
	    for (int i = 0;i < list.size ();i++){
	      Node n = list.elementAt (i);
	      if (n instanceof TextNode){
	    	  TextNode t = (TextNode)n;
	    	  if (currentpage){
		    	  String text = t.getText();
		    	  String pt = "[1-9][0-9]*";
		    	  Pattern pattern = Pattern.compile(pt);
		    	  Matcher matcher = pattern.matcher(text);
		    	  if (matcher.matches()){
		    		  htmlText.append(t.getText());		    		  
		    	  }
	    	  }
	      }
	      else if (n instanceof LinkTag){
	    	LinkTag link = (LinkTag)n;
	    	String href = link.getLink();
	    	if (href.indexOf("http://find.2ch.net/?STR=") == 0){  
	    		String pt = "([1-9][0-9]*)|(前へ)|(次へ)";
		    	Pattern pattern = Pattern.compile(pt);
		    	Matcher matcher = pattern.matcher(link.getLinkText());
		    	if (matcher.matches()){
			        addAnchor(n);
			 		NodeList child = n.getChildren();
			 		if (child != null){
			 			getText(child);
			 		}
		    	}
	    	}else{
	          getFind2ChText(n.getChildren());	    	  
	    	}
	      }
	      else if (n instanceof Tag){
		    	Tag t = (Tag)n;	     
		    	if (t.getTagName().equalsIgnoreCase("font")){
		    		// currentpage is local, so the red-font marker only affects later siblings in
		    		// this same list.
		    		if (!t.isEndTag()) {		    		
		    		  String color = t.getAttribute("color");
		    		  if (color != null && 
		                  color.equalsIgnoreCase("red")){
		    			 currentpage = true;
		    		  }
		    		}else if (currentpage){
		    			currentpage = false;
		    		}	    
		    	}else{
		          getFind2ChText(n.getChildren());	    	  
		    	}	    	  
	      }
	      else{
	        getFind2ChText(n.getChildren());	    	  
	   	  }
	    }
	}
	
	/**
	 * Top-level walk for search result pages: the title is wrapped in highlight markers with the
	 * hit total appended, each dt entry becomes a bulleted line from getFind2ChHitText, td cells
	 * go to the pager handler, and everything else is descended into.
	 */
	private void getFind2ChText(NodeList list){ 
		if (list == null)	return;
	    for (int i = 0;i < list.size ();i++){
	      Node n = list.elementAt (i);
	      if (n instanceof TitleTag){
	    	htmlText.append(DatBean.BG_HILIGHT_BEGIN);  
	    	htmlText.append('【');
	    	getText(n.getChildren());
	    	if (total != null){
	    		htmlText.append('-');
	    		htmlText.append(total);
	    	}
	    	htmlText.append('】');
	    	htmlText.append('\n');
	    	htmlText.append(DatBean.BG_HILIGHT_END);
	      }
	      else if (n instanceof Tag){
	    	Tag t = (Tag)n;
	    	String tagname = t.getTagName();
	    	if (tagname.equalsIgnoreCase("dt")){
	    	  NodeList child = t.getChildren();
		      if (child != null){
		        htmlText.append('・');
	          getFind2ChHitText(t.getChildren());
	          htmlText.append('\n');
		      }
	    	}else if (tagname.equalsIgnoreCase("td")){
	        getFind2ChPageLink(t.getChildren());	    	  
	    	}else{    	
	          getFind2ChText(t.getChildren());	    	  
	    	}
	      }
	      else{
	        getFind2ChText(n.getChildren());	    	  
	   	  }
	    }
	}	
	
	/**
	 * Hit-count summary found by parseFind2Ch; appended to the page title when not null.
	 */
	private String total = null;
	
	private String parseFind2Ch()
    throws Exception{
		// Search pages are always fetched as EUC-JP, whatever the response content type says.
		NodeList list = parseHtml(htmlurl,"euc-jp");
		// Finds the summary in the serialized page: a positive number followed by a fixed label,
		// more text, then a second number with another fixed label.
		String pt = "[1-9][0-9]*スレ中 [1-9][0-9]*.*[1-9][0-9]*スレ目";
    	Pattern pattern = Pattern.compile(pt);
    	Matcher matcher = pattern.matcher(list.toHtml());
    	if (matcher.find()){
    		String t = matcher.group();
    		// Swaps the wave dash for the fullwidth tilde before the summary is printed.
    		total = t.replaceAll("\u301c","\uff5e");
    	}		
		getFind2ChText(list);
		return htmlText.toString();
	}
	
	/**
	 * Removes the whitespace, including blank lines, that follows each newline, so "a\n  \n b"
	 * becomes "a\nb".
	 */
	private String convertText(String text){
		String ret = text.replaceAll("\\n\\s+", "\n");
		return ret;
	}
	
    /**
     * Main entry: resets the buffer, rewrites search URLs and sends search-host pages to
     * parseFind2Ch, whose result skips convertText. Otherwise the charset comes from the content
     * type, falling back to windows-31j and forced to it for one host; direct media URLs stop
     * after checkVideoPage.
     */
    public String getText(String url,String contenttype)
	throws Exception{
		log.debug("url="+url+",content-type="+contenttype);	
		htmlText = new StringBuilder();
		htmlurl = convSearchURL(url);
		// The original url is tested, but convSearchURL returns such URLs unchanged, so htmlurl is
		// the same string.
		if (url.indexOf("http://find.2ch.net/") == 0){
			return parseFind2Ch();
		}else {
			// Clears the meta charset so a value from an earlier page cannot carry over.
			encoding = null;
			String enc = getEncoding(contenttype);
			if (enc == null) {
   		      enc = "windows-31j";
			}
			if (htmlurl.indexOf("http://is.2ch.net") == 0) {
	   	      enc = "windows-31j";			
			}
			if (checkVideoPage(url)) {
				NodeList list = null;
				try{
					list = parseHtml(htmlurl,enc);
					log.debug("parse ok encoding="+enc);
				}catch(EncodingChangeException e){
					log.debug("parse fail encoding="+enc);
					list = parseHtml(htmlurl,"euc-jp");
					log.debug("parse ok encoding=euc-jp");				
				}
				// If a meta tag names another charset, the page is fetched and parsed once more in
				// it; the test is an exact string match after lowercasing, so different names for
				// one charset still trigger it.
				String metaenc = getEncoding(list);
				if (metaenc != null && enc.equals(metaenc) == false){
					list = parseHtml(htmlurl,metaenc);
					log.debug("parse ok encoding=" + metaenc);
				}
				getText(list);
			}	
		}
		return convertText(htmlText.toString());
    }
    /**
     * Converts an HTML string already in memory with the same walk, with no network access or
     * charset detection.
     */
    public String getWriteResult(String result)
    throws Exception{
    	htmlText = new StringBuilder();
    	Parser parser = new Parser();
        parser.setInputHTML(result);
        NodeList list = parser.parse(null);
        getText(list);
    	return convertText(htmlText.toString());	
    }	         	
}
