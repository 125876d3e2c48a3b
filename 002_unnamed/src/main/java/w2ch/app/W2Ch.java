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
import unnamed.MenuPage;
import unnamed.Record;
import unnamed.ThreadItem;
import unnamed.WebItem;
import unnamed.WebList;

/**
 * W2Ch, the i-appli: reads 2ch through the server it was loaded from.
 * Folders: "SP" (the scratchpad) and, with an SD card, "" and "1".."5" on it.
 */
public final class W2Ch extends IApplication {
    private static final String[] FOLDER_KEYS = {"SP", "", "1", "2", "3", "4", "5"};
    private static final String OTHER = "その他";
    private static W2Ch instance = null;

    private String folder = "SP";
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
        instance = this;
        AppCanvas.getScreens().removeAllElements();
        loadSettings();
        loadConfig();
        loadOtherBoards();
        boardBookmarks = new BoardList();
        webBookmarks = new WebList();
        if (!AppStorage.getSdStore().isAvailable()) {
            folder = "SP";
        }
        bookmarks = new Record();
        bookmarks.setFolder(folder);
        if (AppStorage.getSdStore().isAvailable()) {
            mediaList = new HistoryEntry();
            mediaList.setFolder(folder);
        }
        DisplayManager.setCurrent(new MenuPage(2));
    }

    /** Where the program was loaded from. */
    public static String getServerUrl() {
        return instance.getSourceURL();
    }

    /** The jam's name (AppParam), that the server's pages link back with. */
    public static String sessionParam() {
        String[] args = instance.getArgs();
        return args.length > 0 ? args[0] : "";
    }

    /** Shows a status line on the current screen. */
    public static void setStatus(String text) {
        ((AppCanvas) DisplayManager.getCurrent()).showStatus(new String[] {text});
    }

    // folders

    public String[] getFolderKeys() {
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
        return "SP".equals(folder) || folder.length() == 0 ? "BOOKMARK" : "BOOKMARK." + folder;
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
            if (list.find(item) == null) {
                list.addElement(item);
            }
        }
        return i;
    }

    // boards

    public void setBoards(String[][] rows) {
        boards = rows;
    }

    /** All boards, the server's and the other ones: rows name, url, category. */
    public String[][] getBoardNames() {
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
        byte[] data = AppStorage.getFileStore().read("otherboard");
        String[][] rows = data == null ? new String[0][] : Csv.parse(data);
        for (int i = 0; i < rows.length; i++) {
            if (rows[i].length == 3) {
                otherBoards.addElement(rows[i]);
            }
        }
    }

    public void addOtherBoard(String name, String url) {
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
            text.append('"').append(row[0]).append("\",\"").append(row[1]).append("\",\"").append(row[2]).append("\"\n");
        }
        AppStorage.getFileStore().write("otherboard", text.toString().getBytes());
    }

    // settings

    /** Saves the folder and the folder names. */
    public void saveSettings() {
        String[] row = new String[1 + folderNames.length];
        row[0] = folder;
        System.arraycopy(folderNames, 0, row, 1, folderNames.length);
        AppStorage.getFileStore().write("settings", Item.row(row).getBytes());
    }

    private void loadSettings() {
        byte[] data = AppStorage.getFileStore().read("settings");
        String[][] rows = data == null ? new String[0][] : Csv.parse(data);
        if (rows.length > 0) {
            String[] row = Item.fields(rows[0], 1 + folderNames.length);
            folder = row[0];
            System.arraycopy(row, 1, folderNames, 0, folderNames.length);
        }
    }

    public void loadConfig() {
        FileStore store = AppStorage.getFileStore();
        byte[] data = store.read("config");
        if (data == null) {
            saveConfig();
        } else {
            Device.config().load(Csv.parse(data), 0);
        }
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
            lists[i] = Device.config().get("ng" + i);
        }
        return lists;
    }

    public void addSearchHistory(String word) {
        String history = Device.config().get("search");
        StringBuffer words = new StringBuffer(word);
        int start = 0;
        for (int n = 1; n < 10 && start < history.length(); n++) {
            int end = history.indexOf('\n', start);
            end = end < 0 ? history.length() : end;
            if (!word.equals(history.substring(start, end))) {
                words.append('\n').append(history.substring(start, end));
            }
            start = end + 1;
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

    public void flush() {
        saveSettings();
        saveConfig();
    }

    // not yet: threads, pages and the phone's browser, login, SD import

    public void openThread(AppCanvas screen, String url, String word) {
    }

    /** True if the URL was opened. */
    public boolean openUrl(String url, boolean inProgram) {
        return false;
    }

    public void openInBrowser(String url) {
    }

    /** The number of the first of the posts. */
    public static int firstNumber(String[] posts) {
        return 1;
    }

    /** Login id and password, null when not set. */
    public static String[] loginInfo() {
        return null;
    }

    public static void runSdImport() {
    }
}
