/*
 * Downloads a menu page for each new instance, decodes it as Shift_JIS and turns it into Board
 * records that hold a category, a board name and a URL. The constructor fetches the page through
 * the inherited getObject and passes the text to parse, which walks from one category start marker
 * to the next. parseCategory cuts out the category name and the text up to the next marker, and
 * parseBoard reads each anchor in that text. getBoardList returns a fresh list of the same Board
 * objects in page order.
 */
package ralvato;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 板設定関連のBeanです.
 */
public class BoardBean extends BaseBean {
	
	/* (非 Javadoc)
	 * @see ralvato.BaseBean#serialVersionUID
	 */
	private static final long serialVersionUID = 1L;
 /**
	 * 板情報です.
	 * 
	 */
	public static class Board implements Serializable {

		private static final long serialVersionUID = 4365562582029620541L;
		
		/**
		 * Each field stays null until its setter is called, and parseBoard sets all three.
		 */
		private String category = null;
		private String board = null;
		private String url = null;

		/**
		 * 板名を取得します.
		 * @return　板名です.
		 */
		public String getBoard() {

			return board;
		}

		/**
		 * 板名を設定します.
		 * @param board 板名です.
		 */
		public void setBoard(String board) {

			this.board = board;
		}

		/**
		 * カテゴリを取得します.
		 * @return カテゴリです.
		 */
		public String getCategory() {

			return category;
		}

		/**
		 * カテゴリを設定します.
		 * @param category カテゴリです.
		 */
		public void setCategory(String category) {

			this.category = category;
		}

		/**
		 * URLを取得します.
		 * @return URLです.
		 */
		public String getUrl() {
			
			return url;
		}

		/**
		 * URLを設定します.
		 * @param url　URLです.
		 */
		public void setUrl(String url) {
			
			this.url = url;
		}
	}

	/**
	 * ログです.
	 */
	private static Log log = LogFactory.getLog(BoardBean.class);

	/**
	 * bbsmenuのURLです.
	 */
	static public final String BOARD_LIST_URL = "http://menu.2ch.net/bbstable.html";
	
	/**
	 * bbsmenuの板情報リストです.
	 */
	private List<Board> menu = null;
	
	/**
	 * ex)【<B>2CHのメニュー</B>】の"【<B>"部分にマッチします.
	 */
	private static final String CATE_START_TAG = "【<B>";

	/**
	 * ex)【<B>2CHのメニュー</B>】の"</B>】"部分にマッチします.
	 */
	private static final String CATE_FINISH_TAG = "</B>】";

	/**
	 * コンストラクタです.
	 * @throws Exception 例外です.
	 */
	public BoardBean() throws Exception {
		
			// The page is fetched on every construction, and an exception from getObject
			// propagates out of the constructor.
			byte[] bmenu = getObject(BOARD_LIST_URL, false);

			log.debug("bbsmenu size=" + bmenu.length);

			this.menu = parse(new String(bmenu, "SJIS"));

			log.debug("menu.size()=" + menu.size());
		
	}

	/**
	 * bbsmenuの板情報をパースします.
	 * @param list menu板情報リストです.
	 * @param catename カテゴリ名です.
	 * @param menutext パースしたい板メニュー文字列です.
	 */
	public void parseBoard(List<Board> list, String catename, String menutext) {

		int idx = 0;
		while ((idx = menutext.indexOf("<A HREF=", idx)) >= 0) {

			String name = null;
			String url = null;

			// 複数がヒットする可能性があるのでif文ではなくwhile文
			int idx1 = menutext.indexOf(" TARGET=", idx + "<A HREF=".length());
			if (idx1 < 0) idx1 = menutext.indexOf('>', idx + "<A HREF=".length());

			// An anchor with no end to its URL, or one with no "</A>", stops parsing for this
			// category.
			if (idx1 < 0) break;
			url = menutext.substring(idx + "<A HREF=".length(), idx1);

			idx = menutext.indexOf(">", idx1) + 1;
			idx1 = menutext.indexOf("</A>", idx);

			if (idx1 < 0) break;
			name = menutext.substring(idx, idx1);

			// idx moves past "</A>" so the next search finds the following anchor.
			idx = idx1 + "</A>".length();

			Board b = new Board();
			b.setCategory(catename);

			// 板名にカンマを含む場合にエスケープさせる
			b.setBoard(name.replaceAll(",", "，"));
			b.setUrl(url);
			list.add(b);
		}
	}

	/**
	 * bbsmenuのカテゴリをパースします.<br>
	 * ex)【<B>2CHのメニュー</B>】
	 * 
	 * @param list menu板情報リストです.
	 * @param menutext パースしたいbbsmenu文字列です.
	 * @param idx 呼び出し時点でのパース位置状態用変数です.
	 * @return パースが完了したbbsmenuのインデックスです.
	 */
	public int parseCategory(List<Board> list, String menutext, int idx) {

		int i = menutext.indexOf(CATE_FINISH_TAG, idx);
		// idx must point at a category start marker; the name lies between that marker and the
		// next finish marker, so 【<B>Cat</B>】 gives Cat.
		String catename = menutext.substring(idx + CATE_START_TAG.length(), i);
		int lastidx = menutext.indexOf(CATE_START_TAG, i + CATE_FINISH_TAG.length());

		// The last category runs to the end of the text.
		if (lastidx < 0) lastidx = menutext.length();

		parseBoard(list, catename, menutext.substring(i + CATE_FINISH_TAG.length(), lastidx));

		// Returning the next start marker's index lets parse resume there, while returning the
		// text length ends parse.
		return lastidx;
	}

	/**
	 * bbsmenu情報をパースします.
	 * 
	 * @param menutext パースしたいbbsmenu文字列です.
	 * @return パースした結果bbsmenu情報です.
	 */
	public List<Board> parse(String menutext) {

		List<Board> ret = new ArrayList<Board>();
		// idx advances only through the value that parseCategory returns.
		for (int idx = 0; idx < menutext.length(); ) {

			idx = menutext.indexOf(CATE_START_TAG, idx);
			idx = parseCategory(ret, menutext, idx);

		}

		return ret;
	}
	
	/**
	 * board情報を取得します.
	 * 
	 * @return board情報です.
	 */
	public List<Board> getBoardList(){
		
		// A new list is returned so that callers can change it without touching menu, although the
		// Board objects themselves are shared.
		ArrayList<Board> ret = new ArrayList<Board>();
		for(int i=0; i<menu.size(); i++ ){
			
			Board b = menu.get(i);
			ret.add(b);
		}
		
		return ret;
	}
	
}
