package ralvato;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class DatBean extends BaseBean {
	private static final long serialVersionUID = -3390265998161367750L;
	private static Log log = LogFactory.getLog(DatBean.class);
	
	public static final char ANCHOR_BEGIN='\u0001';
	public static final char ANCHOR_TARGET_END='\u0010';
	public static final char ANCHOR_END='\u0002';
	public static final char FG_HILIGHT_BEGIN='\u0003';
	public static final char FG_HILIGHT_END='\u0004';
	public static final char BG_HILIGHT_BEGIN='\u0005';
	public static final char BG_HILIGHT_END='\u0006';

	
	private String threadurl=null;
	private int start=0;
	private int resCount=0;
	private int maxResNo=0;
	private String threadSpeed=null;
	private int readedMaxResNo=0;
	private int livedoorStart=1;
	
	
	public String getThreadurl() {
		return threadurl;
	}
	public void setThreadurl(String threadurl) {
		this.threadurl = threadurl;
	}

	public int getStart() {
		return start;
	}
	public void setStart(int start) {
		this.start = start;
	}
	public int getResCount() {
		return resCount;
	}
	public void setResCount(int resCount) {
		this.resCount = resCount;
	}
	public int getMaxResNo() {
		return maxResNo;
	}
	public void setMaxResNo(int maxResNo) {
		this.maxResNo = maxResNo;
	}

	public String getThreadSpeed() {
		return threadSpeed;
	}
	public void setThreadSpeed(String threadSpeed) {
		this.threadSpeed = threadSpeed;
	}

	public int getReadedMaxResNo() {
		return readedMaxResNo;
	}
	public void setReadedMaxResNo(int readedMaxResNo) {
		this.readedMaxResNo = readedMaxResNo;
	}
	@edu.umd.cs.findbugs.annotations.SuppressWarnings
	public int[] getBlockSize() {
		return blockSize;
	}
	public int getLivedoorStart() {
		return livedoorStart;
	}
	public void setLivedoorStart(int livedoorStart) {
		this.livedoorStart = livedoorStart;
	}
	

	public DatBean(){
		setFollowRedirects(false);
	}

	/*
	 * タグ変換
	 */
	public String convertTags(String str,boolean ltconv){
		String ret=replaceAll(str, "<b>","");
		ret=replaceAll(ret, "</b>", "");
		ret=replaceAll(ret, " <br>", "\n");
		ret=replaceAll(ret, "<br>", "\n");
		ret=replaceAll(ret, "<BR>", "\n");
		ret=replaceAll(ret, "&gt;",">");
		
		return ret;
	}
	public String convertTags(String str){
		return convertTags(str,true);
	}

	/*
	 * 指定範囲のレスを切り出す
	 * last==1001 のときは start から finish まで、それ以外は末尾から last 件
	 */
	private byte[] getRange(byte[] dat,int start,int finish,int last,String url) throws Exception{
		int count=0;
		
		String enc="ms932";
		if(url.indexOf("be.2ch.net")>=0){
			enc="euc_jp";
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			ByteArrayInputStream bais=new ByteArrayInputStream(dat);
			try {
				LineNumberReader in =
					new LineNumberReader(new InputStreamReader(bais,enc));
				try {
					if(last == 1001){
						this.start=start;
						resCount=0;
						for(int i=0;;i++) {
							String line = in.readLine();
							if (line == null) {
								break;
							}
							resCount++;
							if (start - 1 <= i && i < finish) {
								line+="\n";
								baos.write(line.getBytes("ms932"));
								count++;
							}									
						}
					}else{
						ArrayList<String> lines=new ArrayList<String>();
						resCount=0;
						for(int i=0;;i++) {
							String line = in.readLine();
							if (line == null) {
								break;
							}
							resCount++;
							line+="\n";
							lines.add(line);
						}
						int s=lines.size()-last;
						if(s<0){
							s=0;
						}
						this.start=s+1;
						for(int i=s;i<lines.size();i++){
							String res=lines.get(i);
							baos.write(res.getBytes("ms932"));
							count++;
						}				
					}
				}finally {
					in.close();
				}//try
			}finally {
				bais.close();
			}//try
		}finally {
			baos.close();
		}//try
		if (count == 0) {
			return null;
		} else {
			return baos.toByteArray();
		}

	}// getRange

	@Override
	public String getCacheFileName(String url,String path){
		String cachepath=path+"dat/";
		String p=BaseBean.getDatCache();
		if(p!=null && p.length()>0){
			cachepath=p+"/";
		}
		
		String[] sp=url.split("/");
		int lidx=sp.length-1;
		String ret=cachepath+sp[2]+"/"+sp[lidx-2]+"/"+sp[lidx];
		return ret;
	}

	protected long getCacheModified(String url,String path) throws Exception{
		File f=new File(getCacheFileName(url,path));
		return f.lastModified();
	}

	protected void setCacheModified(String url,String path) throws Exception{
		File f=new File(getCacheFileName(url,path));
		if(!f.setLastModified(new Date().getTime())){
			log.error("setLastModified fail "+f.getAbsolutePath());
		}
	}
	private String convertDate(String date){
		String ret=date;
		Pattern p=Pattern.compile("[0-9][0-9]/[0-9][0-9]/[0-9][0-9] [0-9][0-9]:[0-9][0-9]");
		Matcher m=p.matcher(date);
		if(m.find(0)){
			int s=m.start();
			if(s==0){
				String g=m.group();
				ret="20"+g+":00"+date.substring(g.length());
			}
		}
		return ret;
	}
	// resnoは1から
	public String getResString(String[] r,int resno,int rescount){
		StringBuilder sb=new StringBuilder();
		// bg color
		sb.append(BG_HILIGHT_BEGIN);
		sb.append("<a >戻</a>");
		sb.append("<a >"+Integer.toString(resno)+"/"+"</a>:");
		
		// name
		String name=convertTags(r[0],false);
		name=name.replaceAll("\\[", "［");
		URLFinder finder=new URLFinder(" "+name+" ");
		String url=finder.findURL();
		if(url==null){
			Pattern p=Pattern.compile("[0-9０-９]+");
			Matcher m=p.matcher(name);
			if(!m.find()){
				// 文字列
				sb.append(FG_HILIGHT_BEGIN);
				sb.append(name);
				sb.append(FG_HILIGHT_END);
			}else{
				String g=m.group();
				if(g.equals(name)){
					// 数字
					sb.append("<a >"+name+"</a>");
				}else{
					// 文字列
					sb.append(FG_HILIGHT_BEGIN);
					sb.append(name);
					sb.append(FG_HILIGHT_END);					
				}				
			}
		}else{
			sb.append(name);			
		}

		// mail
		sb.append("["+r[1]+"]"+"\n");
		// date
		sb.append(convertTags(convertDate(r[2]),false)+"\n");
		sb.append(BG_HILIGHT_END);

		// body
		sb.append(convertTags(r[3],false)+"\n");
		return sb.toString();	
	}

	private String toAnchorIndex(int ano){
		String aidx="0000"+ano;
		int len=aidx.length();
		return aidx.substring(len-4);
	}
	
	private String markResno(String str,ArrayList<String> anchorList){
		StringBuilder ret=new StringBuilder();
		int idx0=0;
		for(;;){
		int idx=str.indexOf("<a ",idx0);
		if(idx<0){
			ret.append(str.substring(idx0));
			break;
		}else{
			ret.append(str.substring(idx0, idx));
		}
		
		int aidx=str.indexOf(">",idx)+1;
		int bidx=str.indexOf("</a>",aidx);
		if(bidx<=0 || aidx<=0 || aidx>=bidx){
			ret.append(str.substring(idx));
			break;
		}
		int ano=anchorList.size();
		String astr=str.substring(aidx,bidx);
		if(astr.indexOf(">>")==0){
			ret.append(astr);
		}else if("株".equals(astr)){
			ret.append(astr);
		}else if(checkAnchorRange(astr)==false){
			ret.append(astr);			
		}else{
			ret.append(ANCHOR_BEGIN);
			ret.append(toAnchorIndex(ano));
			Pattern p=Pattern.compile("[0-9０-９]+");
			Matcher m=p.matcher(astr);
			if(m.find() && astr.equals(m.group())){
				ret.append(">>"+fullToHalf(astr));
				ret.append(ANCHOR_TARGET_END);
				ret.append(astr);
			
			}else{
				ret.append(astr);
			}
			anchorList.add(astr);
			ret.append(ANCHOR_END);
		}
		idx0=bidx+4;
		
		}

		return ret.toString();
	}

	private String fullToHalf(String str){
		StringBuilder sb=new StringBuilder();
		for(int i=0;i<str.length();i++){
			char c=str.charAt(i);
			if('0'<=c && c<='9'){
				sb.append(c);
			}else if(c=='０'){
				sb.append('0');
			}else if(c=='１'){
				sb.append('1');
			}else if(c=='２'){
				sb.append('2');
			}else if(c=='３'){
				sb.append('3');
			}else if(c=='４'){
				sb.append('4');
			}else if(c=='５'){
				sb.append('5');
			}else if(c=='６'){
				sb.append('6');
			}else if(c=='７'){
				sb.append('7');
			}else if(c=='８'){
				sb.append('8');
			}else if(c=='９'){
				sb.append('9');
			}else if(c=='-' || c=='－'){
				sb.append('-');
			}
		}
		return sb.toString();
	}
	
	private boolean checkAnchorRange(String a){
		String anchor=fullToHalf(a);
		if(Pattern.matches("[0-9]{1,4}-[0-9]{1,4}",anchor)){
			String[] sp=anchor.split("-");
			if(sp.length==2){
				int from=Integer.parseInt(sp[0]);
				int to=Integer.parseInt(sp[1]);
				int diff=to-from+1;
				if(1<=diff && diff<20){
					
				}else{
					return false;
				}
			}
		}
		return true;
	}
	private String markResnoText(String pattern,String instr,ArrayList<String> anchorList){
		StringBuilder ret=new StringBuilder();
		int idx=instr.indexOf('\n');
		String str=null;
		if(idx>=0){
			ret.append(instr.substring(0,idx+1));
			str=instr.substring(idx+1);
		}else{
			str=instr;
		}
		Pattern p=Pattern.compile(pattern);
		Matcher m=p.matcher(str);
		int s0=0;
		while(m.find(s0)){
			int s=m.start();
			String g=m.group();
			if(s-6>=0 && (str.charAt(s-6)==ANCHOR_BEGIN || str.charAt(s+g.length())==ANCHOR_TARGET_END)){
				// skip
				ret.append(str.substring(s0,s+g.length()));
				s0=s+g.length();
				continue;
			}			
			ret.append(str.substring(s0,s));
			// カンマチェック
			int commaidx0=g.indexOf(',');
			int commaidx1=g.indexOf('，');
			if(commaidx0>=0 || commaidx1>=0){
				StringBuilder sb=new StringBuilder();
				for(int i=0;i<g.length();i++){
					char c=g.charAt(i);
					if(c==',' || c=='，'){
						String lstr=sb.toString();
						// リンク化
						if(checkAnchorRange(lstr)==false){
							ret.append(lstr);
							// 事前チェックで長すぎた
						}else{
							int ano=anchorList.size();
							ret.append(ANCHOR_BEGIN);
							ret.append(toAnchorIndex(ano));
							ret.append(">>"+fullToHalf(lstr));
							ret.append(ANCHOR_TARGET_END);
							ret.append(lstr);
							ret.append(ANCHOR_END);
							anchorList.add(lstr);
						}
						sb=new StringBuilder();
						ret.append(c);
					}else{
						sb.append(c);
					}
				}
				if(sb.length()>0){
				String lstr=sb.toString();
				// リンク化
					if(checkAnchorRange(lstr)==false){
						ret.append(lstr);
						// 事前チェックで長すぎた
					}else{
						int ano=anchorList.size();						
						ret.append(ANCHOR_BEGIN);
						ret.append(toAnchorIndex(ano));
						ret.append(">>"+fullToHalf(lstr));
						ret.append(ANCHOR_TARGET_END);
						ret.append(lstr);
						ret.append(ANCHOR_END);
						anchorList.add(lstr);									
					}
				}
			}else{
			 	// リンク化
				if(checkAnchorRange(g)==false){
					ret.append(g);
					// 事前チェックで長すぎた
				}else{
					int ano=anchorList.size();						
					ret.append(ANCHOR_BEGIN);
					ret.append(toAnchorIndex(ano));
					String lstr=g;
					ret.append(">>"+fullToHalf(lstr));
					ret.append(ANCHOR_TARGET_END);
					ret.append(g);
					ret.append(ANCHOR_END);
					anchorList.add(lstr);					
				}
			}
		
			s0=s+g.length();
		}
		
		ret.append(str.substring(s0));
		
		return ret.toString();
	}
	
	private String markResnoName(String instr,ArrayList<String> anchorList){
		String ret=null;
		Pattern p=Pattern.compile("\\x03.*[>＞]{1,2}[0-9０-９]{1,4}[-－]?[0-9０-９]{0,4}.*\\x04");
		Matcher m=p.matcher(instr);
		if(m.find()){
			int s=m.start();
			String g=m.group();
			StringBuilder sb=new StringBuilder();
			sb.append(instr.substring(0,s));
			int ano=anchorList.size();
			sb.append(ANCHOR_BEGIN);
			sb.append(toAnchorIndex(ano));
			int len=g.length();
			String lstr=g.substring(1,len-1);
			sb.append(">>"+fullToHalf(lstr));
			sb.append(ANCHOR_TARGET_END);
			sb.append(lstr);
			sb.append(ANCHOR_END);
			anchorList.add(lstr);
			sb.append(instr.substring(s+g.length()));	
			ret=sb.toString();
		}else{
			ret=instr;
		}
		return ret;
	}
	
	public String markURL(String str,ArrayList<String> anchorList){
		StringBuilder sb=new StringBuilder();
		URLFinder finder=new URLFinder(str);
		int idx0=0;
		for(;;){
			String url=finder.findURL();
			if(url==null){
				sb.append(str.substring(idx0));
				break;
			}else{
				int f=finder.getFindPos();
				sb.append(str.substring(idx0,f));
	
	
				int ano=anchorList.size();
				anchorList.add(url);
	
	
			String furl=url;
			if(furl.indexOf("tp://")==0){
				furl="ht"+furl;
			}
			if(furl.charAt(0)!='h'){
				furl="h"+furl;
			}
			
			sb.append(ANCHOR_BEGIN);
			sb.append(toAnchorIndex(ano));
			sb.append(furl);
			sb.append(ANCHOR_TARGET_END);
			sb.append(url);
			sb.append(ANCHOR_END);
			
			idx0=f+url.length();
			}
		}
		return sb.toString();
	}

	private String convertCgiUrl(String url){
		String[] p=url.split("/");
		String[] dat=p[5].split("\\.");
		String murl="http://"+p[2]+"/test/read.cgi/"+p[3]+"/"+dat[0];
		return murl;
	}
	
	private String markBE(String instr,ArrayList<String> anchorList){
		String ret=instr;
		Pattern p = Pattern.compile("BE:[0-9]+");
		Matcher m = p.matcher(instr);
		if (m.find()) {
			int s = m.start();
			String g = m.group();
			StringBuilder sb = new StringBuilder();
			sb.append(instr.substring(0, s));
			int ano = anchorList.size();
			sb.append(ANCHOR_BEGIN);
			sb.append(toAnchorIndex(ano));
			sb.append("http://be.2ch.net/test/p.php" + "?i="
					+ g.substring(3) + "&u=d:" + convertCgiUrl(threadurl)
					+ "/l50");
			sb.append(ANCHOR_TARGET_END);
			sb.append('?');
			sb.append(ANCHOR_END);
			anchorList.add("?");
			sb.append(instr.substring(s + g.length() + 1));
			ret = sb.toString();
		}
		return ret;
	}

	private String markID(String instr,ArrayList<String> anchorList){
		String ret = instr;
		Pattern p = Pattern.compile("ID:[\\!-@A-Za-z]+");
		Matcher m = p.matcher(instr);
		StringBuilder sb = new StringBuilder();
		int s0=0;
		while(m.find()){
			int s=m.start();
			String g=m.group();
			sb.append(instr.substring(s0,s));
			int ano=anchorList.size();
			sb.append(ANCHOR_BEGIN);
			sb.append(toAnchorIndex(ano));
			sb.append(g);
			sb.append(ANCHOR_TARGET_END);
			sb.append(g);
			sb.append(ANCHOR_END);
			anchorList.add(g);
			s0=s+g.length();
		}
		if(sb.length()>0){
			sb.append(instr.substring(s0));
			ret=sb.toString();
		}
		return ret;
	}
	private static final int COLOR_DIFF=30;
	public boolean sameColor(String[] c1,String[] c2){
		boolean ret=false;
		try{
			int r1=Integer.parseInt(c1[0].trim());
			int g1=Integer.parseInt(c1[1].trim());
			int b1=Integer.parseInt(c1[2].trim());
			int r2=Integer.parseInt(c2[0].trim());
			int g2=Integer.parseInt(c2[1].trim());
			int b2=Integer.parseInt(c2[2].trim());
			
			BigInteger rdiff=BigInteger.valueOf(r1-r2);
			BigInteger bdiff=BigInteger.valueOf(b1-b2);
			BigInteger gdiff=BigInteger.valueOf(g1-g2);
			if(rdiff.abs().intValue()<COLOR_DIFF && gdiff.abs().intValue()< COLOR_DIFF &&
					bdiff.abs().intValue()<COLOR_DIFF){
					ret=true;
				
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return ret;
	}
	
	public boolean checkColorLink(String g){
		boolean ret=true;
		String[][] color=Csv.parse(g.getBytes());

		if(sameColor(color[1],color[3]) || sameColor(color[1],color[4]) ||
				sameColor(color[2],color[3]) || sameColor(color[2],color[5]) ||
				sameColor(color[7],color[8])
				){
			ret=false;
		}
		
		return ret;
	}
	
	private String markColor(String instr,ArrayList<String> anchorList){
		String ret=instr;
		Pattern p=Pattern.compile("color\\s{1,3}([0-9]{1,3},[0-9]{1,3},[0-9]{1,3}\\s{1,3}){8}",Pattern.MULTILINE|Pattern.DOTALL);
		Matcher m=p.matcher(instr);
		StringBuilder sb = new StringBuilder();
		int s0=0;
		while(m.find()){
			int s=m.start();
			sb.append(instr.substring(s0,s));
			String g=m.group();
			
			String clink=g.replaceAll(" ","");
			clink=clink.replaceAll("[\\n\\r]",",");
				if(checkColorLink(g)){
					int ano=anchorList.size();
					sb.append(ANCHOR_BEGIN);
					sb.append(toAnchorIndex(ano));
					sb.append(clink);
					sb.append(ANCHOR_TARGET_END);
					sb.append("color");
					sb.append(ANCHOR_END);
					sb.append(g.substring("color".length()));
					anchorList.add(g);
				}else{
					sb.append(g);
				}

		    s0= s + g.length();
		}
		if(sb.length()>0){
			sb.append(instr.substring(s0));
			ret=sb.toString();
		}
		
		return ret;
	}

	private String[] getBinTagDat(byte[] dat) throws Exception{		
		String[] ret=null;
		String[][] resinfo=DatParser.parse(dat);
		ret=new String[resinfo.length];
		for(int i=0;i<resinfo.length;i++){
			String res=getResString(resinfo[i],start+i,resCount);
			
			ArrayList<String> alist=new ArrayList<String>();
			
			res=markResno(res,alist);
			res=markResnoText("([>＞]{1,2}[0-9０-９]{1,4}([,，][0-9０-９]{1,4})+)|([>＞]{1,2}[0-9０-９]{1,4}[-－]?[0-9０-９]{0,4})", res,alist);
			res=markResnoName(res,alist);
			res=markURL(res,alist);
			res=markBE(res,alist);
			res=markID(res,alist);
			res=markColor(res,alist);
			
			res=convertAmp(res);
			

			ret[i]=res;
			readedMaxResNo=start+i;
		}
		return ret;
	}
	protected int getMaxResNo(byte[] obj) {
		String[][] res=DatParser.parse(obj);
		int ret=res.length;
		if(ret>1001){
			ret=1001;
		}
		return ret;
	}
	
	protected String calcThreadSpeed(String url,int maxresno){
		String speed="";
		int idx0=url.lastIndexOf('/');
		if(idx0>=0){
			int idx1=url.lastIndexOf('.');
			if(idx1>=0){
				long start=Long.parseLong(url.substring(idx0+1, idx1));
				long now=(new Date().getTime())
						/1000;
				// 1時間あたり
				double sp=((double)maxresno/(now-start))*60L*60L;
				DecimalFormat dfmt=new DecimalFormat("#########0.####");
				speed=dfmt.format(sp);
			}
		}
		
		return speed;
	}

	protected int adjustStart(int start,int last){
		int ret=start;
		if(last!=1001){
			int s=maxResNo-last;
			if(s<0){
				ret=1;
			}else{
				// 末尾一致のときは末尾のブロックまで
					ret=(s/100)*100 + 1;
			} 				
		}
		return ret;
	}
	public static DatBean newInstance(String url){
		DatBean datbean=null;
		int type=BaseBean.getBBSType(url);
		if(type==BBSTYPE_LIVEDOOR){
			datbean=new BBSLivedoorBean();
		}else if(type==BBSTYPE_MACHI){
			datbean=new BBSMachiBean();
		}else{
			datbean=new BBS2ChBean();
		}
		
		return datbean;
	}
	abstract public byte[] getDatFile(final String url,final int start,final int finish,final int last,final String rdir)
	throws Exception;
	private byte[] getDatBlock(int start,String[] dat,int s) throws Exception{
		byte[] rs=new byte[1];
		rs[0]=30;
		boolean outputflg=false;
		ByteArrayOutputStream block=new ByteArrayOutputStream();
		try{
			JarOutputStream jarout=new JarOutputStream(block);
			jarout.putNextEntry(new JarEntry("datfile"));
			try{
				int max=100;
				if(s==901){
					max++;
				}
				for(int j=0;j<max;j++){
					int idx=s+j-start;
					if(idx>=dat.length){
						break;
					}
					String res=dat[idx];
					jarout.write(res.getBytes("ms932"));
					jarout.write(rs);
					outputflg=true;
				}
			}finally{
				jarout.closeEntry();
				jarout.close();
			}
		}finally{
			block.close();
		}
		if(outputflg){
			return block.toByteArray();
		}else{
			return null;
		}
	}
	private int[] blockSize=null;
	public byte[] getDatjar(final String url,final int s,final int finish,final int last,byte[] obj) throws Exception {
		log.debug("getDatjar url="+url);
		int start=s;
		blockSize=new int[10];
		int stat=getResponseCode();
		if(stat==HttpURLConnection.HTTP_MOVED_TEMP){
			return null;
		}
		
		/*
		 * ブロックの先頭
		 * 1,101,201,301,401,501,601,701,801,901
		 */
		
		if(stat==HttpURLConnection.HTTP_NOT_FOUND){
			return null;
		}
		if(obj==null || obj.length==0){
			return null;
		}//if
		byte[] d=null;
	    byte[] dat=getRange(obj,start,finish,last,url);
	    String[] dat2=getBinTagDat(dat);
		if(dat2==null || dat2.length==0){
			return null;
		}//if
		if(BaseBean.getBBSType(url)==BBSTYPE_LIVEDOOR){
			log.debug("start="+start+",livedoorstart="+livedoorStart);
			start=start-livedoorStart+1;
			log.debug("start="+start);
		}

		ByteArrayOutputStream out=new ByteArrayOutputStream();
		try{
			int i=0;
			for(;i<10;i++){
				int s2=i*100+1;
				if(s2<start){
					blockSize[i]=0;
				}else{
					d=getDatBlock(start,dat2,s2);
					if(d!=null){
						blockSize[i]=d.length;
						out.write(d);
					}else{
						blockSize[i]=0;
					}
				}//if
			}//for
			for(;i<10;i++){
				blockSize[i]=0;
			}//for
		}finally{
			out.close();
		}
		
		return out.toByteArray();
	}//getDatjar

}
