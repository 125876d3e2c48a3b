package unnamed;

import com.nttdocomo.net.URLEncoder;

import ralvato.Csv;
import w2ch.app.W2Ch;

/**
 * A board's thread list from the server, 20 threads a page (left, right: the page before and
 * after); searched with words ("!word": without it, ":word" in the posts) and sorted by speed
 * or date from the menu, which also bookmarks the board with its words.
 */
public class BoardPage extends AppCanvas {
    private static final String[] MENU = {"1:ｷｰﾜｰﾄﾞ検索", "2:勢い順", "3:日付順", "4:ﾌﾞｯｸﾏｰｸ登録", "5:再読込"};

    private final String name;
    /** title, url[, category, keyword] */
    private final String[] board;
    private String keyword;
    private String sort = null;
    private int page;
    private int pages = 0;
    /** title, dat file, speed, date of the threads shown, by link number. */
    private String[][] threads = new String[0][];

    public BoardPage(AppCanvas parent, String name, String[] board, String key, int page) {
        super(parent);
        this.name = name;
        this.board = board;
        // A null keyword becomes "" so the URL and the header line always have one.
        this.keyword = key == null ? "" : key;
        // A negative page starts at the first page.
        this.page = Math.max(page, 0);
    }

    public String getTitle() {
        return "【" + board[0] + "】";
    }

    /**
     * Asks the server for the page. reload: the board's list anew (else the one it keeps for the
     * session); word: a new search from the first page.
     */
    public void load(boolean reload, String word) {
        if (word != null) {
            keyword = word;
            page = 0;
        }
        // A reload asks by url, with the sort if one is set; otherwise it asks by key for the list
        // the server keeps for the session, and no sort is sent.
        final String url = W2Ch.getServerUrl() + "thread?" + (reload ? "url=" : "key=") + URLEncoder.encode(board[1])
            + "&kw=" + URLEncoder.encode(keyword) + (reload && sort != null ? "&s=" + sort : "") + "&p=" + page;
        startTask(new Response(this) {
            protected void execute() throws Exception {
                show(Csv.parse(Utils.inflate(request(url, null), "thread")));
            }
        });
    }

    /** Rows: page, pages, threads found; then title, dat file, speed, date (URL-encoded). */
    private void show(String[][] rows) {
        // The server's page and page count replace ours, so paging follows what it returns.
        page = Integer.parseInt(rows[0][0]);
        pages = Integer.parseInt(rows[0][1]);
        StringBuffer text = new StringBuffer();
        text.append(page + 1).append('/').append(pages).append("ﾍﾟｰｼﾞ ").append(rows[0][2]).append("件 ").append(keyword).append('\n');
        // The first row is the header; link i is thread i of the remaining rows.
        threads = new String[rows.length - 1][];
        for (int i = 0; i < threads.length; i++) {
            threads[i] = Item.fields(rows[i + 1], 4);
            LinkText.appendLink(i, threads[i][1], threads[i][0], text);
            text.append('\n');
        }
        showText(text.toString());
        // Each new page starts scrolled to the top.
        getViewState().scrollTop = 0;
        selectItem(LinkText.firstLink(text.toString()));
    }

    protected void onSelect(int index, String target) {
        ThreadItem item = new ThreadItem();
        item.title = threads[index][0];
        item.url = board[1] + "dat/" + target;
        // The thread key is the dat name before its first '.', e.g. "123.dat" gives "123".
        item.key = target.substring(0, target.indexOf('.'));
        item.speed = threads[index][2];
        item.boardTitle = board[0];
        ThreadPage.open(this, item);
    }

    protected void keyLeft() {
        turnPage(-1);
    }

    protected void keyRight(boolean held) {
        turnPage(1);
    }

    private void turnPage(int step) {
        // Paging stays within 0 to pages - 1; before the first answer, pages is 0 and nothing
        // turns.
        if (page + step >= 0 && page + step < pages) {
            page += step;
            load(false, null);
        }
    }

    protected String[] getMenuItems() {
        return MENU;
    }

    protected String getHelpText() {
        return "←→:ﾍﾟｰｼﾞ";
    }

    protected void onCommand(int type, int choice) {
        if (choice == 1) {
            openInput(keyword, 1);
        } else if (choice == 4) {
            BoardItem bookmark = new BoardItem();
            bookmark.title = board[0];
            bookmark.url = board[1];
            bookmark.boardName = name;
            bookmark.boardKey = keyword;
            // A board already bookmarked with the same URL is not added again.
            getApp().getBoardBookmarks().addBookmark(bookmark);
            showStatus(new String[] {"ﾌﾞｯｸﾏｰｸに登録しました"});
        } else if (choice >= 2 && choice <= 5) {
            // 5 reloads with the sort and page kept; 2 (speed, "S") and 3 (date, "D") go back to
            // the first page.
            if (choice != 5) {
                sort = choice == 2 ? "S" : "D";
                page = 0;
            }
            load(true, null);
        } else {
            super.onCommand(type, choice);
        }
    }

    public void processIMEEvent(int type, String text) {
        // Committed words start a new search from the first page, with the board's list loaded
        // anew.
        if (type == IME_COMMITTED) {
            load(true, text);
        }
    }
}
