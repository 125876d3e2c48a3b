package w2ch.app;

import com.nttdocomo.ui.IApplication;

import java.util.Vector;

import ralvato.Csv;
import unnamed.AppCanvas;
import unnamed.AppStorage;
import unnamed.BoardItem;
import unnamed.BoardList;
import unnamed.Device;
import unnamed.DisplayManager;
import unnamed.FileStore;
import unnamed.HistoryEntry;
import unnamed.Item;
import unnamed.ItemList;
import unnamed.MediaItem;
import unnamed.MenuPage;
import unnamed.NumFormat;
import unnamed.Record;
import unnamed.SdStore;
import unnamed.StringSplitter;
import unnamed.ThreadItem;
import unnamed.ThreadPage;
import unnamed.Utils;
import unnamed.WebItem;
import unnamed.WebList;

/**
 * W2Ch, the i-appli: reads 2ch through the server it was loaded from.
 * Folders: "SP" (the scratchpad) and, with an SD card, "" and "1".."5" on it.
 */
public final class W2Ch extends IApplication {
    /**
     * Parallel to folderNames by index: "" is "SD" and "1" is "SD1".
     */
    private static final String[] FOLDER_KEYS = {"SP", "", "1", "2", "3", "4", "5"};
    private static final String OTHER = "その他";
    private static W2Ch instance = null;

    private String folder = "SP";
    /**
     * Overwritten by index in loadSettings, so the order must stay that of FOLDER_KEYS.
     */
    private final String[] folderNames = {"SP", "SD", "SD1", "SD2", "SD3", "SD4", "SD5"};
    private Record bookmarks = null;
    private HistoryEntry mediaList = null;
    private BoardList boardBookmarks = null;
    private WebList webBookmarks = null;
    /** The server's board list: rows name, url, category. */
    private String[][] boards = new String[0][];
    /** Boards added by hand ("otherboard"): rows name, url, category. */
    private final Vector otherBoards = new Vector();
    private String searchWord = "";
    private boolean searchForward = true;

    public static W2Ch getInstance() {
        return instance;
    }

    public void start() {
        // Set first, because the static helpers below read instance.
        instance = this;
        AppCanvas.getScreens().removeAllElements();
        // Settings load before the SD check, so a saved SD folder falls back to SP when there is
        // no card.
        loadSettings();
        // This also applies the colour setting before the first screen is shown.
        loadConfig();
        loadOtherBoards();
        boardBookmarks = new BoardList();
        webBookmarks = new WebList();
        boolean sd = AppStorage.getSdStore().isAvailable();
        if (!sd) {
            folder = "SP";
        }
        bookmarks = new Record();
        bookmarks.setFolder(folder);
        // Without a card mediaList stays null, and getMediaList returns null.
        if (sd) {
            mediaList = new HistoryEntry();
            mediaList.setFolder(folder);
        }
        MenuPage menu = new MenuPage(2);
        DisplayManager.setCurrent(menu);
        menu.loadBoards(true);
    }

    /** Where the program was loaded from. */
    public static String getServerUrl() {
        return instance.getSourceURL();
    }

    /** The jam's name (AppParam), that the server's pages link back with. */
    public static String sessionParam() {
        String[] args = instance.getArgs();
        // Without arguments this is the empty string.
        return args.length > 0 ? args[0] : "";
    }

    /** Shows a status line on the current screen. */
    public static void setStatus(String text) {
        ((AppCanvas) DisplayManager.getCurrent()).showStatus(new String[] {text});
    }

    // folders

    public String[] getFolderKeys() {
        // Without a card only the scratchpad folder is offered.
        return AppStorage.getSdStore().isAvailable() ? FOLDER_KEYS : new String[] {"SP"};
    }

    /** Names of the folders, by the index of their key. */
    public String[] getFolderNames() {
        return folderNames;
    }

    public String getFolder() {
        return folder;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public boolean isSdFolder() {
        return !"SP".equals(folder);
    }

    /** Threads saved in an SD folder can also be saved to SP. */
    public boolean hasSpStorage() {
        return isSdFolder();
    }

    public static String bookmarkFile(String folder) {
        // For example, "1" gives "BOOKMARK.1" and "SP" gives "BOOKMARK.SP".
        return folder.length() == 0 ? "BOOKMARK" : "BOOKMARK." + folder;
    }

    public static String mediaIndexFile(String folder) {
        return folder.length() == 0 ? "MEDIAIDX" : "MEDIAIDX." + folder;
    }

    // bookmarks

    public Record getThreadBookmarks() {
        return bookmarks;
    }

    public void setBookmarks(Record bookmarks) {
        this.bookmarks = bookmarks;
    }

    public HistoryEntry getMediaList() {
        return mediaList;
    }

    public void setMediaList(HistoryEntry mediaList) {
        this.mediaList = mediaList;
    }

    public BoardList getBoardBookmarks() {
        return boardBookmarks;
    }

    public WebList getWebBookmarks() {
        return webBookmarks;
    }

    /**
     * Adds the bookmarks of the leading rows of an export (threads, boards: 4 fields,
     * web pages: 2 fields) that are new; returns the number of the first other row.
     */
    public int importHeader(String[][] rows) {
        int i = 0;
        // The header ends at the first row of 1 or 3 fields. Rows of 2 fields are web pages, rows
        // of 4 are boards, and any other count is taken as a thread.
        for (; i < rows.length && rows[i].length != 1 && rows[i].length != 3; i++) {
            ItemList list = bookmarks;
            Item item = new ThreadItem();
            if (rows[i].length == 2) {
                list = webBookmarks;
                item = new WebItem();
            } else if (rows[i].length == 4) {
                list = boardBookmarks;
                item = new BoardItem();
            }
            item.load(rows[i]);
            // Bookmarks already in the list are not added twice.
            if (list.find(item) == null) {
                list.addElement(item);
            }
        }
        // This is rows.length when every row was a bookmark.
        return i;
    }

    // boards

    public void setBoards(String[][] rows) {
        boards = rows;
    }

    /** All boards, the server's and the other ones: rows name, url, category. */
    public String[][] getBoardNames() {
        // The server's boards come first, then the other boards; the rows are the same arrays, not
        // copies.
        String[][] all = new String[boards.length + otherBoards.size()][];
        System.arraycopy(boards, 0, all, 0, boards.length);
        for (int i = 0; i < otherBoards.size(); i++) {
            all[boards.length + i] = (String[]) otherBoards.elementAt(i);
        }
        return all;
    }

    public String[] getCategories() {
        String[][] all = getBoardNames();
        Vector categories = new Vector();
        for (int i = 0; i < all.length; i++) {
            // Rows without a third field have no category. Categories keep the order they first
            // appear in.
            if (all[i].length > 2 && !categories.contains(all[i][2])) {
                categories.addElement(all[i][2]);
            }
        }
        String[] result = new String[categories.size()];
        categories.copyInto(result);
        return result;
    }

    public void loadOtherBoards() {
        otherBoards.removeAllElements();
        String[][] rows = AppStorage.getFileStore().readRows("otherboard");
        for (int i = 0; i < rows.length; i++) {
            // Only rows of name, url and category are kept.
            if (rows[i].length == 3) {
                otherBoards.addElement(rows[i]);
            }
        }
    }

    public void addOtherBoard(String name, String url) {
        // Boards are told apart by URL only; a second name for the same URL is ignored.
        for (int i = 0; i < otherBoards.size(); i++) {
            if (url.equals(((String[]) otherBoards.elementAt(i))[1])) {
                return;
            }
        }
        otherBoards.addElement(new String[] {name, url, OTHER});
    }

    public void saveBoards() {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < otherBoards.size(); i++) {
            String[] row = (String[]) otherBoards.elementAt(i);
            // One quoted line per board, which loadOtherBoards reads back as 3 fields.
            text.append('"').append(row[0]).append("\",\"").append(row[1]).append("\",\"").append(row[2]).append("\"\n");
        }
        AppStorage.getFileStore().write("otherboard", text.toString().getBytes());
    }

    // settings

    /** Saves the folder and the folder names. */
    public void saveSettings() {
        // The folder, then the seven names; loadSettings reads this same layout.
        String[] row = new String[1 + folderNames.length];
        row[0] = folder;
        System.arraycopy(folderNames, 0, row, 1, folderNames.length);
        AppStorage.getFileStore().write("settings", Item.row(row).getBytes());
    }

    private void loadSettings() {
        String[][] rows = AppStorage.getFileStore().readRows("settings");
        if (rows.length > 0) {
            String[] row = Item.fields(rows[0], 1 + folderNames.length);
            folder = row[0];
            System.arraycopy(row, 1, folderNames, 0, folderNames.length);
        }
    }

    public void loadConfig() {
        FileStore store = AppStorage.getFileStore();
        byte[] data = store.read("config");
        // With no config file yet, the defaults are loaded from no rows and written out, so later
        // starts read them back.
        if (data == null) {
            Device.config().load(new String[0][], 0);
            saveConfig();
        } else {
            Device.config().load(Csv.parse(data), 0);
        }
        Utils.setColors(Device.config().get("color"));
    }

    public void saveConfig() {
        AppStorage.getFileStore().write("config", Device.config().serialize());
    }

    /** Takes the config rows of an export, starting at start. */
    public void importConfig(String[][] rows, int start) {
        Device.config().load(rows, start);
        saveConfig();
    }

    /** The global NG words: names, IDs, mails, bodies. */
    public String[] aboneLists() {
        String[] lists = new String[4];
        for (int i = 0; i < lists.length; i++) {
            // The keys are "ng0" to "ng3".
            lists[i] = Device.config().get("ng" + i);
        }
        return lists;
    }

    /** The search words, the latest first (config "search", one a line). */
    public Vector getSearchHistory() {
        String history = Device.config().get("search");
        Vector words = new Vector();
        int start = 0;
        while (start < history.length()) {
            int end = history.indexOf('\n', start);
            end = end < 0 ? history.length() : end;
            words.addElement(history.substring(start, end));
            start = end + 1;
        }
        return words;
    }

    public void addSearchHistory(String word) {
        Vector history = getSearchHistory();
        StringBuffer words = new StringBuffer(word);
        // Keeps at most ten words: the new one and up to nine earlier ones, minus any copy of the
        // new one. For example, history [a, b] with word b gives "b\na".
        for (int n = 0; n < 9 && n < history.size(); n++) {
            if (!word.equals(history.elementAt(n))) {
                words.append('\n').append(history.elementAt(n));
            }
        }
        Device.config().set("search", words.toString());
        saveConfig();
    }

    public void setSearchWord(String word) {
        searchWord = word;
    }

    public void setSearchForward(boolean forward) {
        searchForward = forward;
    }

    public String getSearchWord() {
        return searchWord;
    }

    public boolean isSearchForward() {
        return searchForward;
    }

    public void flush() {
        saveSettings();
        saveConfig();
    }

    // threads, the phone's browser, login

    /**
     * Opens the thread of a read.cgi, read.pl or dat URL; with a word, the thread list of its
     * board searched for the word.
     */
    public void openThread(AppCanvas screen, String url, String word) {
        String dat = datUrl(url);
        String board = dat.substring(0, dat.indexOf("dat/"));
        String[] spec = screen.parseSpec(board);
        if (spec == null) {
            spec = new String[] {"", board, OTHER};
        }
        if (word != null) {
            screen.openBoard(screen, spec[2], spec, word);
            return;
        }
        ThreadItem item = new ThreadItem();
        item.url = dat;
        // The key is the file name without its extension, e.g. "123".
        item.key = dat.substring(dat.lastIndexOf('/') + 1, dat.lastIndexOf('.'));
        item.title = url;
        item.boardTitle = spec[0];
        ThreadPage.open(screen, item);
    }

    /** The thread's dat URL (http://host/board/dat/key.dat) for its URL. */
    private static String datUrl(String url) {
        if (url.indexOf("/dat/") >= 0) {
            return url;
        }
        String host = url.substring(0, url.indexOf('/', "http://".length()) + 1);
        if (url.indexOf("read.pl?") >= 0) {
            return host + parameter(url, "BBS=") + "/dat/" + parameter(url, "KEY=") + ".dat";
        }
        // test/read.cgi/board/key/..., livedoor bbs/read.cgi/category/number/key/...
        int board = url.indexOf("read.cgi/") + "read.cgi/".length();
        // The key starts after the board segment.
        int key = url.indexOf('/', board) + 1;
        if (url.indexOf("livedoor.jp") >= 0) {
            // Here one more segment comes before the key.
            key = url.indexOf('/', key) + 1;
        }
        int end = url.indexOf('/', key);
        return host + url.substring(board, key - 1) + "/dat/" + url.substring(key, end < 0 ? url.length() : end) + ".dat";
    }

    private static String parameter(String url, String name) {
        int start = url.indexOf(name) + name.length();
        int end = url.indexOf('&', start);
        // The value runs to the next '&' or to the end.
        return url.substring(start, end < 0 ? url.length() : end);
    }

    /**
     * Opens the URL in the phone's browser. back: the program waits and comes back after the
     * browser (false if the phone cannot); otherwise the program ends.
     */
    public boolean openUrl(String url, boolean back) {
        try {
            launch(back ? LAUNCH_BROWSER_SUSPEND : LAUNCH_BROWSER, new String[] {url});
            return true;
        } catch (RuntimeException e) {
            // A launch the phone refuses is reported as false.
            return false;
        }
    }

    /** Ends the program and opens the URL in the phone's browser. */
    public void openInBrowser(String url) {
        launch(LAUNCH_BROWSER, new String[] {url});
    }

    /** The number of the first of the posts. */
    public static int firstNumber(String[] posts) {
        // With no posts the numbering starts at 1.
        if (posts.length == 0) {
            return 1;
        }
        String number = new StringSplitter().split(posts[0])[1];
        // The number is the text of the second field before its '/', e.g. "12/..." gives 12.
        return Integer.parseInt(number.substring(0, number.indexOf('/')));
    }

    /** Login id (the owner's UTN the server knows) and password, null when not set. */
    public static String[] loginInfo() {
        String id = Device.config().get("id");
        // Only the id decides; the password may be empty.
        return id.length() == 0 ? null : new String[] {id, Device.config().get("pw")};
    }

    /**
     * SD import: the files put in the import slots __imp000-099 (made by MENU2 4) become media
     * of the folder ("key.0"; JPEG and GIF images, others media of one part), and the slots
     * placeholders again.
     */
    public static void runSdImport() {
        SdStore sd = AppStorage.getSdStore();
        // One time for the whole run; the slot number keeps the keys apart, e.g. time + "007".
        String time = Long.toString(System.currentTimeMillis());
        for (int i = 0; i < 100; i++) {
            String name = "__imp" + NumFormat.format(i, "000");
            byte[] data = sd.read(name);
            if (data != null && !FileStore.isPlaceholder(data)) {
                setStatus(name + "取込中");
                MediaItem item = new MediaItem();
                item.key = time + NumFormat.format(i, "000");
                item.url = item.key;
                item.title = name;
                // A first byte of 0xff or 'G' counts as an image (type 0); anything else is type
                // 2.
                item.type = data.length > 1 && (data[0] == (byte) 0xff || data[0] == 'G') ? 0 : 2;
                item.writeParts(new byte[][] {data});
                // The slot is overwritten only after writeParts, once the media holds the data.
                sd.write(name, "import".getBytes());
                instance.mediaList.addElement(item);
                // Saved after each item, so items already imported stay listed if a later slot
                // fails.
                instance.mediaList.save();
            }
        }
        ((AppCanvas) DisplayManager.getCurrent()).restoreCursor();
    }
}
