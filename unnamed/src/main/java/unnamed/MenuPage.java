/*
 * Drives a tabbed bookmark screen with five views: categories, boards, threads, web links, and an
 * SD media list that exists only when SD storage is available. buildContent renders the current
 * tab's list as numbered link text, so a link index doubles as a position in the list behind that
 * tab. The int field state records which text input or search is pending, and processIMEEvent and
 * search pick their action from it. Key commands start export and import of bookmarks as text,
 * renaming, reordering in a move mode, and batch thread fetching. The search menu adds SD setup,
 * export and import.
 */
package unnamed;

import com.nttdocomo.net.URLDecoder;
import com.nttdocomo.net.URLEncoder;
import com.nttdocomo.ui.Dialog;
import com.nttdocomo.ui.Display;

import java.util.Vector;

import ralvato.Csv;

import w2ch.app.W2Ch;

public final class MenuPage extends AppCanvas {

    /**
     * Points to whichever menu array was last shown, so onMenuSelected can tell the search menu
     * from the default menu.
     */
    private String[] currentMenu = null;
    /**
     * While true, up and down keys move the selected bookmark instead of the cursor, and
     * handleMenuKey swallows keys until soft key 1 ends the mode.
     */
    private boolean moveMode = false;
    /**
     * Link index of the folder chooser, or -1 when the tab has no folder header; item links are
     * all numbered below it.
     */
    private int folderLink = -1;
    private int renameLink = -1;
    /**
     * Pending input action: 0 import, 1 export, 2 open URL, 3 rename item, 4 to 6 web searches, 7
     * rename folder, -1 none.
     */
    private int state = -1;
    // category, board, thread, web, SD
    private String[] tabLabels = {"\uff76\uff83", "板", "\uff7d\uff9a", "web", "SD\ue677"};
    /**
     * Holds the "(...)" tail cut from a thread title by followLink, so the rename in
     * processIMEEvent can put it back.
     */
    private String pendingSuffix = null;

    private static final String[] defaultMenu = {"\ue70c:MENU2", "1:先頭", "2:\uff74\uff78\uff7d\uff8e\uff9f\uff70\uff84", "3:\uff72\uff9d\uff8e\uff9f\uff70\uff84", "4:移動/削除", "5:板情報\uff98\uff9b\uff70\uff84\uff9e", "6:あぼーん設定", "7:画面切替", "8:BBS登録", "9:最後", "0:新着\uff81\uff6a\uff6f\uff78", "*:情報表示", "#:内蔵\uff8c\uff9e\uff97\uff73\uff7b\uff9e"};

    /**
     * Rebuilt on every getMenuItems call so the per-tab label changes never touch defaultMenu.
     */
    private static String[] menuItems = new String[defaultMenu.length];

    private static final String[] searchMenu = {"1:2ch検索", "2:Google検索", "3:YouTube検索", "4:SD\uff72\uff9d\uff8e\uff9f\uff70\uff84用初期化", "5:設定をSDに\uff8a\uff9e\uff6f\uff78\uff71\uff6f\uff8c\uff9f", "6:設定をSDから\uff98\uff7d\uff84\uff71", "7:SD\uff72\uff9d\uff8e\uff9f\uff70\uff84", "8:設定"};

    public final String getTitle() {
        return "【ブックマーク】";
    }


    /**
     * The SD tab is the last label, so it is dropped when SD storage is unavailable, and a
     * requested tab at or past that slot falls back to tab 0. For example, with five labels and no
     * SD, length stays 4 and tab 4 becomes 0.
     */
    public MenuPage(int tab) {
        super(null);
        setBackground(Utils.getColor(2));
        int length = this.tabLabels.length - 1;
        if (!AppStorage.getSdStore().isAvailable()) {
            if (tab >= this.tabLabels.length - 1) {
                tab = 0;
                setTabIndex(0);
            }
        } else {
            length++;
        }
        String[] labels = new String[length];
        for (int n = 0; n < labels.length; n++) {
            labels[n] = this.tabLabels[n];
        }
        setTabs(labels);
        setTabIndex(tab);
        resetSoftLabels();
    }

    /**
     * Link count + 1 goes to the rename link and count to the folder chooser, both placed after
     * the item links 0..count-1. This keeps selected indices below folderLink equal to list
     * positions.
     */
    private void appendFolderHeader(StringBuffer buffer, int count) {
        buffer.append("フォルダ:");
        this.renameLink = LinkText.appendLink(count + 1, "変更", buffer);
        W2Ch ch = W2Ch.getInstance();
        this.folderLink = LinkText.appendFolders(count, -1, getApp().getFolder(), ch.getFolderKeys(), ch.getFolderNames(), buffer);
        buffer.append('\n');
    }

    /**
     * Links are numbered from 0 in list order, so link n is element n of the tab's list. Both link
     * fields are cleared first so tabs without a folder header leave them at -1. An out-of-range
     * tab index, which can happen after the SD tab disappears, is reset to 0.
     */
    public final String buildContent() {
        this.folderLink = -1;
        this.renameLink = -1;
        StringBuffer text = new StringBuffer();
        int link = 0;
        int mode = getTabIndex();
        if (mode >= getTabs().length) {
            mode = 0;
            setTabIndex(0);
        }
        getViewState().mediaMode = false;
        Vector threads;
        // The folder header is written before the thread items but gets link numbers after them,
        // so it never shifts item indices.
        if (mode == 2 && (threads = getApp().getThreadBookmarks()) != null) {
            appendFolderHeader(text, threads.size());
            for (int j = 0; j < threads.size(); j++) {
                text.append(((ThreadItem) threads.elementAt(j)).format(link++));
            }
        }
        if (mode == 1) {
            BoardList boardList = getApp().getBoardBookmarks();
            for (int j = 0; j < boardList.size(); j++) {
                text.append(((BoardItem) boardList.elementAt(j)).format(link++));
            }
        }
        if (mode == 3) {
            WebList webList = getApp().getWebBookmarks();
            for (int j = 0; j < webList.size(); j++) {
                text.append(((WebItem) webList.elementAt(j)).format(link++));
            }
            text.append('\n');
        }
        if (mode == 0) {
            String[] categories = getApp().getCategories();
            // Categories are listed inline as links separated by '/', with a blank line after the
            // last.
            for (String category : categories) {
                LinkText.appendLink(link++, category, text);
                text.append('/');
            }
            text.append("\n\n");
        }
        if (mode == 4) {
            // mediaMode is set only on the SD tab and cleared above for all others.
            getViewState().mediaMode = true;
            Vector mediaList = getApp().getMediaList();
            if (mediaList != null) {
                appendFolderHeader(text, mediaList.size());
                for (int j = 0; j < mediaList.size(); j++) {
                    text.append(((MediaItem) mediaList.elementAt(j)).format(link++));
                }
            }
        }
        return text.toString();
    }

    /**
     * Only a commit on the folder chooser acts. The bookmarks and media list are replaced with
     * objects bound to the new folder, settings are saved, and the screen is rebuilt with the
     * cursor left on the chooser.
     */
    protected final void onItemCommit(int index, String folder) {
        if (index == this.folderLink) {
            getApp().setFolder(folder);
            Record bookmarks = new Record();
            bookmarks.setFolder(folder);
            getApp().setBookmarks(bookmarks);
            HistoryEntry historyEntry = new HistoryEntry();
            historyEntry.setFolder(folder);
            getApp().setMediaList(historyEntry);
            getApp().saveSettings();
            clearStatus();
            reload();
            selectItem(this.folderLink);
            paint(getGraphics());
        }
    }

    /**
     * Reloads, then restores the old cursor and scroll only if the line count is unchanged, since
     * a different count means the old positions may point at other items.
     */
    public final void restoreCursor() {
        int length = getViewState().lines.length;
        int selected = getViewState().selected;
        int top = getViewState().scrollTop;
        reload();
        if (length == getViewState().lines.length) {
            getViewState().selected = selected;
            getViewState().scrollTop = top;
        }
    }

    /**
     * Each rebuild scrolls to the top and selects the first link in the text, and any failure is
     * shown as an error instead of propagating.
     */
    protected final void reload() {
        try {
            String content = buildContent();
            getViewState().scrollTop = 0;
            getViewState().selected = LinkText.firstLink(content);
            showText(content);
        } catch (Exception e) {
            showError(e);
        }
    }

    /**
     * Returns null for the category tab (0), which has no reorderable list.
     */
    private ItemList currentList() {
        int mode = getTabIndex();
        ItemList list = null;
        if (mode == 2) {
            list = getApp().getThreadBookmarks();
        }
        if (mode == 1) {
            list = getApp().getBoardBookmarks();
        }
        if (mode == 3) {
            list = getApp().getWebBookmarks();
        }
        if (mode == 4) {
            list = getApp().getMediaList();
        }
        return list;
    }

    /**
     * Moves the selected element one place in the list behind the tab. The selection step runs
     * first, and the list changes only if the selection actually moved, so the top and bottom
     * edges are no-ops. Up, from 2: remove at 2, insert at 1. Down, from 2: insert a copy at 4,
     * then remove index 2, which leaves the item at 3. The list is changed in memory only;
     * handleMenuKey saves it on leaving move mode.
     */
    private void moveItem(int step) {
        try {
            Vector list = currentList();
            if (list.size() > 0) {
                boolean moved = false;
                int from = getViewState().selected;
                int to = from + step;
                // A negative target would mean moving past the top, so nothing happens.
                if (to >= 0) {
                    Object item = list.elementAt(from);
                    if (step < 0) {
                        getViewState().selectPrevious();
                        if (from != getViewState().selected) {
                            list.removeElementAt(from);
                            list.insertElementAt(item, to);
                            selectItem(to);
                            moved = true;
                        }
                    } else {
                        getViewState().selectNext();
                        if (from != getViewState().selected) {
                            list.insertElementAt(item, to + 1);
                            list.removeElementAt(from);
                            selectItem(to);
                        }
                    }
                    showText(buildContent());
                    if (moved) {
                        getViewState().scrollTo(to);
                    }
                    paint(getGraphics());
                }
            }
        } catch (Exception e) {
            showError(e);
        }
    }

    protected final void keyUp(boolean held) {
        if (!this.moveMode) {
            super.keyUp(held);
        } else {
            moveItem(-1);
        }
    }

    protected final void keyDown(boolean held) {
        if (!this.moveMode) {
            super.keyDown(held);
        } else {
            moveItem(1);
        }
    }

    /**
     * Returning true in move mode consumes every key, so menus cannot open until soft key 1 saves
     * the reordered list and restores the soft labels.
     */
    protected final boolean handleMenuKey(int type, int key) {
        if (this.moveMode) {
            if (type == Display.KEY_PRESSED_EVENT && key == Display.KEY_SOFT1) {
                ItemList currentList = currentList();
                if (currentList != null) {
                    currentList.save();
                }
                this.moveMode = false;
                clearStatus();
                paint(getGraphics());
                resetSoftLabels();
            }
            return true;
        }
        return false;
    }

    protected final void initMenu() {
        // Records the search menu as current so onMenuSelected routes its choices to the local
        // handlers.
        this.currentMenu = searchMenu;
        showMenu(searchMenu);
    }

    /**
     * Number keys match the labels of defaultMenu. Every event is still passed to the superclass
     * afterwards.
     */
    protected final void onCommand(int type, int key) {
        String text;
        if (type == Display.KEY_PRESSED_EVENT) {
            if (key == 2) {
                this.state = 1;
                int mode = getTabIndex();
                // On the SD folder or SD tab, the export text is "SD", the bookmark index file,
                // then an "SDDATA" marker and the media index file. importData reads back this
                // same layout.
                if (getApp().isSdFolder() || mode == 4) {
                    text = "SD\n";
                    String bookmarkFile = W2Ch.bookmarkFile(getApp().getFolder());
                    if (AppStorage.getSdStore().exists(bookmarkFile)) {
                        byte[] bookmarkData = AppStorage.getSdStore().read(bookmarkFile);
                        if (bookmarkData != null) {
                            text += new String(bookmarkData);
                        }
                    }
                    String mediaIndexFile = W2Ch.mediaIndexFile(getApp().getFolder());
                    if (AppStorage.getSdStore().exists(mediaIndexFile)) {
                        text += "SDDATA\n";
                        byte[] mediaData = AppStorage.getSdStore().read(mediaIndexFile);
                        if (mediaData != null) {
                            text += new String(mediaData);
                        }
                    }
                } else {
                    Record bookmarks = new Record();
                    byte[] threadData = AppStorage.getFileStore().read(bookmarks.fileName("SP"));
                    String export = "";
                    // Files of two bytes or fewer are skipped; ensureFile writes two-byte
                    // placeholders, so empty files contribute nothing.
                    if (threadData != null && threadData.length > 2) {
                        export = new String(threadData);
                    }
                    byte[] boardData = AppStorage.getFileStore().read("BOARDBM");
                    if (boardData != null && boardData.length > 2) {
                        export += new String(boardData);
                    }
                    byte[] webData = AppStorage.getFileStore().read("WEBBM");
                    if (webData != null && webData.length > 2) {
                        export += new String(webData);
                    }
                    byte[] otherBoardData = AppStorage.getFileStore().read("otherboard");
                    if (otherBoardData != null) {
                        // Each other-board row is written as three quoted, URL-encoded fields.
                        // importData treats three-field rows as boards and the one-field "config"
                        // line as the start of the config section.
                        String[][] rows = Csv.parse(otherBoardData);
                        for (int row = 0; row < rows.length; row++) {
                            export += "\"" + URLEncoder.encode(rows[row][0]) + "\",\"" + URLEncoder.encode(rows[row][1]);
                            export += "\",\"";
                            export += URLEncoder.encode(rows[row][2]);
                            export += "\"\n";
                        }
                    }
                    byte[] configData = AppStorage.getFileStore().read("config");
                    if (configData != null) {
                        export += "config\n" + new String(configData);
                    }
                    text = export;
                }
                // The text is only shown in a popup here; sending it happens through uploadExport.
                showPopup(new MessagePage(this, text));
            }
            if (key == 3) {
                this.state = 0;
                openInput("", 1);
            }
            if (key == 4) {
                ItemList currentList = currentList();
                ItemPage itemPage = null;
                if (currentList != null) {
                    itemPage = new ItemPage(this, currentList);
                }
                if (itemPage != null) {
                    DisplayManager.setCurrent(itemPage);
                }
            }
            if (key == 6) {
                DisplayManager.setCurrent(new ListBoardPage(this, getApp().getBoardNames()));
            }
            // On the category tab key 8 adds a board. Elsewhere it enters move mode, but only when
            // the cursor is on an item link, which is any link when there is no folder header.
            if (key == 8) {
                int mode = getTabIndex();
                if (mode == 0) {
                    DisplayManager.setCurrent(new AddPage(this));
                } else if (getViewState().selected < (this.folderLink < 0 ? Integer.MAX_VALUE : this.folderLink)) {
                    this.moveMode = true;
                    showNotice("↑↓で移動", 1, 1, Utils.getScreenWidth(), lineHeight() + 1);
                    paint(getGraphics());
                    setSoftLabel(SOFT_KEY_1, "戻る");
                    setSoftLabel(SOFT_KEY_2, "");
                }
            }
            // Batch fetching exists only on the thread tab, which is why getMenuItems blanks the
            // "0:" label elsewhere.
            if (key == 0) {
                int mode = getTabIndex();
                if (mode == 2) {
                    fetchAll(false);
                }
            }
            if (key == Display.KEY_POUND) {
                this.state = 2;
                openInput("http://", 1);
            }
        }
        super.onCommand(type, key);
    }

    /**
     * Called once per thread with its position in the bookmark list. Redirects (302) and 404
     * responses mark the thread with status 2, which fetchAll then skips. A non-empty body is
     * merged into the cached copy or replaces it, counts and title are updated, and the file write
     * plus index save run inside one store transaction.
     */
    public final void onDownloadComplete(Response response, int index, byte[] data, int code) {
        byte[] cached;
        selectItem(index);
        FileStore store = getApp().getThreadBookmarks().getStore();
        byte[] body = data;
        if (code == 302 || code == 404) {
            body = null;
        }
        if (body == null) {
            ((ThreadItem) getApp().getThreadBookmarks().elementAt(index)).setStatus(2);
            getApp().getThreadBookmarks().save();
        } else if (body.length != 0) {
            showStatus(new String[]{"スレ内容展開中"});
            try {
                ThreadItem threadItem = (ThreadItem) getApp().getThreadBookmarks().elementAt(index);
                if (threadItem.hasCache()) {
                    cached = store.read(threadItem.key + ".jar");
                } else {
                    cached = null;
                }
                int added = 0;
                if (response.speed != null) {
                    threadItem.speed = response.speed;
                }
                int oldPosition = threadItem.readPosition;
                if (response.position != null) {
                    threadItem.readPosition = Integer.parseInt(response.position);
                }
                if (response.count != null) {
                    // Example: 120 stored posts and a reported count of 125 give added = 5.
                    added = Integer.parseInt(response.count) - threadItem.resCount;
                    threadItem.resCount = Integer.parseInt(response.count);
                }
                if (body.length != 0) {
                    // Only threads with limit 1001 and an existing cache get the body merged as a
                    // diff; others store the body whole.
                    if (cached != null && threadItem.limit == 1001) {
                        cached = Utils.mergeDiff(cached, body);
                    } else {
                        cached = body;
                    }
                }
                int newLength = cached.length;
                threadItem.dataLength = newLength;
                if (added == 0) {
                    threadItem.title = ThreadReader.formatTitle(threadItem);
                } else {
                    // For a thread already marked status 1, the "+n" tail of the title is added to
                    // the new count. Title "abc+3" with 2 new posts becomes formatted title plus
                    // "+5". An unparsable tail is ignored.
                    if (threadItem.status == 1) {
                        String title = threadItem.title;
                        int plus = title.lastIndexOf('+');
                        if (plus >= 0) {
                            try {
                                added += Integer.parseInt(title.substring(plus + 1));
                            } catch (Exception e) {
                            }
                        }
                    }
                    threadItem.title = ThreadReader.formatTitle(threadItem) + "+" + added;
                }
                store.begin();
                try {
                    String fileName = threadItem.key + ".jar";
                    int oldLength = 0;
                    if (store.exists(fileName)) {
                        oldLength = store.read(fileName).length;
                    }
                    System.out.println(store.freeSpace() + "," + oldLength + "," + newLength);
                    // The old file's size counts as free because it is overwritten. With 1000
                    // free, 500 old and 1600 new, 1500 <= 1600, so nothing is written and the read
                    // position goes back to its old value so the unsaved posts are not skipped.
                    if (store.freeSpace() + oldLength <= newLength) {
                        threadItem.readPosition = oldPosition;
                    } else {
                        store.write(fileName, cached);
                    }
                    threadItem.setStatus(1);
                    getApp().getThreadBookmarks().saveIndex(getApp().getFolder());
                    store.commit();
                } catch (Exception e1) {
                    // Undoes the partial write and index save, then rethrows so the finally still
                    // clears the status line.
                    store.rollback();
                    throw e1;
                }
            } finally {
                clearStatus();
            }
        }
        getViewState().reset();
        showText(buildContent());
        paint(getGraphics());
    }

    /**
     * Builds one URL per bookmark, with null for status-2 threads, so indices stay equal to list
     * positions when ThreadFetcher reports back to onDownloadComplete. With waitForEnd the call
     * blocks until all downloads finish.
     */
    public final void fetchAll(boolean waitForEnd) {
        try {
            Vector threads = getApp().getThreadBookmarks();
            if (threads != null && threads.size() != 0) {
                Vector urls = new Vector();
                for (int i = 0; i < threads.size(); i++) {
                    ThreadItem threadItem = (ThreadItem) threads.elementAt(i);
                    String url = threadItem.url;
                    int position = threadItem.readPosition;
                    int limit = threadItem.limit;
                    if (threadItem.status != 2) {
                        String threadUrl = buildDatUrl(url, threadItem.offset, 1001, limit, position);
                        if (threadItem.hasCache()) {
                            // A cached thread asks for a diff only, which onDownloadComplete
                            // merges into the cache.
                            threadUrl += "&diff=1";
                        }
                        urls.addElement(threadUrl);
                    } else {
                        urls.addElement(null);
                    }
                }
                Response response = new ThreadFetcher(this, this, urls, null, waitForEnd);
                response.setShowProgress(false);
                response.start();
                if (waitForEnd) {
                    response.join();
                }
            }
        } catch (Throwable th) {
            // Checked exceptions escape through rethrow without being wrapped.
            throw rethrow(th);
        }
    }

    /**
     * Negative indices mean no link is selected and are ignored. The thread and SD tabs check the
     * rename link first, because it shares the index space with items.
     */
    protected final void onSelect(int index, String text) {
        int mode = getTabIndex();
        if (index >= 0) {
            if (mode == 2) {
                if (index == this.renameLink) {
                    renameFolder();
                } else {
                    openItem(index);
                }
            }
            if (mode == 1) {
                BoardItem boardItem = (BoardItem) getApp().getBoardBookmarks().elementAt(index);
                BoardPage boardPage = new BoardPage(this, boardItem.boardName, new String[]{boardItem.title, boardItem.url, boardItem.boardName, boardItem.boardKey}, boardItem.boardKey, -1);
                DisplayManager.setCurrent(boardPage);
                boardPage.load(true, null);
            }
            if (mode == 3) {
                // On the web tab the selected line text is used as the URL.
                String url = getViewState().lines[index];
                ImagePage imagePage = new ImagePage(this);
                DisplayManager.setCurrent(imagePage);
                imagePage.open(url, null);
            }
            if (mode == 0) {
                DisplayManager.setCurrent(new BoardInfoPage(this, getViewState().lines[index]));
            }
            if (mode == 4) {
                if (index == this.renameLink) {
                    renameFolder();
                    return;
                }
                MediaItem mediaItem = (MediaItem) getApp().getMediaList().elementAt(index);
                // Type 0 shows an image from the item's first SD part file and type 2 opens all
                // parts in a media player; other types do nothing.
                if (mediaItem.type == 0) {
                    ImagePage imagePage = new ImagePage(this);
                    DisplayManager.setCurrent(imagePage);
                    imagePage.show(mediaItem.url, AppStorage.getSdStore().read(mediaItem.key + ".0"));
                    imagePage.paint(imagePage.getGraphics());
                }
                if (mediaItem.type == 2) {
                    byte[][] parts = mediaItem.readParts();
                    MediaPage mediaPage = new MediaPage(this, mediaItem.url, true);
                    DisplayManager.setCurrent(mediaPage);
                    mediaPage.setParts(parts);
                    System.gc();
                }
            }
        }
    }

    /**
     * Opens a cached thread in a reader, reusing an existing reader for the same item if one is
     * found; without a cache a ThreadPage is opened.
     */
    public final void openItem(int index) {
        ThreadItem threadItem = (ThreadItem) getApp().getThreadBookmarks().elementAt(index);
        byte[] cache = ThreadReader.loadCached(threadItem.key);
        if (cache != null) {
            ThreadReader page = ThreadReader.findReader(threadItem);
            if (page == null) {
                page = new ThreadReader(this, threadItem, Utils.splitPosts(Utils.decode(cache)), cache);
            }
            DisplayManager.setCurrent(page);
            return;
        }
        DisplayManager.setCurrent(new ThreadPage(this, threadItem));
    }

    /**
     * Board and category tabs follow the link. The other tabs start renaming the selected item,
     * but only for item links below the folder chooser.
     */
    public final void followLink() {
        int mode = getTabIndex();
        if (mode == 1 || mode == 0) {
            openLink(false);
        }
        if (mode == 2 || mode == 3 || mode == 4) {
            int i = getViewState().selected;
            if (i >= 0 && i < (this.folderLink < 0 ? Integer.MAX_VALUE : this.folderLink)) {
                String name = null;
                if (mode == 2) {
                    ThreadItem threadItem = (ThreadItem) getApp().getThreadBookmarks().elementAt(i);
                    String title = threadItem.title;
                    name = title;
                    // Example: "Foo(123)" gives "Foo" in the input and keeps "(123)" for later. A
                    // '(' at position 0 is not treated as a suffix.
                    int paren = title.lastIndexOf('(');
                    if (paren > 0) {
                        name = title.substring(0, paren);
                        this.pendingSuffix = title.substring(paren);
                    }
                }
                if (mode == 3) {
                    name = ((WebItem) getApp().getWebBookmarks().elementAt(i)).title;
                }
                if (mode == 4) {
                    name = ((MediaItem) getApp().getMediaList().elementAt(i)).title;
                }
                if (name != null) {
                    this.state = 3;
                    openInput(name, 2);
                }
            }
        }
    }

    /**
     * Maps the folder to a name slot: "SP" gives 0, "" gives 1, and "3" gives 4. Any other
     * non-numeric folder throws NumberFormatException.
     */
    private int folderIndex() {
        String folder = getApp().getFolder();
        return "SP".equals(folder) ? 0 : folder.length() != 0 ? Integer.parseInt(folder) + 1 : 1;
    }

    private void renameFolder() {
        String[] folderNames = W2Ch.getInstance().getFolderNames();
        this.state = 7;
        openInput(folderNames[folderIndex()], 2);
    }

    /**
     * An empty name leaves the folder name unchanged, but the screen is still reloaded.
     */
    private void setFolderName(String name) {
        if (name.length() > 0) {
            W2Ch.getInstance().getFolderNames()[folderIndex()] = name;
            getApp().saveSettings();
            clearStatus();
        }
        reload();
        paint(getGraphics());
    }

    /**
     * Acts only when state holds a search chosen from the search menu (4, 5 or 6). Each query is
     * stored in the search history and sent URL-encoded to the 2ch, Google or YouTube search page.
     */
    public final void search(String query, boolean forward, boolean all) {
        try {
            if (this.state == 4) {
                getApp().addSearchHistory(query);
                openUrl("http://find.2ch.net/?BBS=ALL&TYPE=TITLE&ENCODING=SJIS&STR=" + URLEncoder.encode(query) + "&COUNT=10");
            }
            if (this.state == 5) {
                getApp().addSearchHistory(query);
                openUrl("http://www.google.co.jp/search?hl=ja&q=" + URLEncoder.encode(query) + "&ie=Shift_JIS&oe=Shift_J&lr=");
            }
            if (this.state == 6) {
                getApp().addSearchHistory(query);
                openUrl("http://www.youtube.com/results?search_query=" + URLEncoder.encode(query));
            }
        } catch (Exception e) {
            showError(e);
        }
    }

    public final void processIMEEvent(int type, String text) {
        try {
            // Only committed input acts, and the pending state decides what happens to the text.
            if (type == IME_COMMITTED) {
                if (this.state == 0) {
                    if (text.indexOf("http://") == 0) {
                        new ImportTask(this, this, W2Ch.getServerUrl() + "imp", text.trim().getBytes()).start();
                    } else {
                        importData(text);
                    }
                }
                if (this.state == 2) {
                    openUrl(text);
                }
                if (this.state == 3) {
                    String newName = text;
                    if (!(newName == null || newName.length() == 0)) {
                        int selected = getViewState().selected;
                        if (selected >= 0) {
                            ItemList currentList = currentList();
                            if (currentList != null) {
                                ((Item) currentList.elementAt(selected)).title = newName + (this.pendingSuffix == null ? "" : this.pendingSuffix);
                                this.pendingSuffix = null;
                                currentList.save();
                            }
                            showText(buildContent());
                            paint(getGraphics());
                        }
                    }
                }
                if (this.state == 7) {
                    setFolderName(text);
                }
            }
        } catch (Exception e) {
            showError(e);
        }
    }

    /**
     * Reads the layout written by onCommand key 2. The first row "SD" marks SD data, which needs
     * the SD folder or SD tab; any other data needs a non-SD folder. Either wrong case shows a
     * warning and returns before touching the cursor.
     */
    private void importData(String data) {
        String[][] rows = Csv.parse(data.getBytes());
        if (rows.length > 0) {
            if (!"SD".equals(rows[0][0])) {
                if (getApp().isSdFolder()) {
                    showPopup(new ErrorMessage("SPフォルダを選択してください", Dialog.DIALOG_WARNING));
                    return;
                }
                try {
                    int configStart = rows.length;
                    // importHeader returns the first row after the bookmark section. A three-field
                    // row is an other board and the first one-field row ends the boards; config
                    // starts after it.
                    int start = getApp().importHeader(rows);
                    for (int i = start; i < rows.length; i++) {
                        if (rows[i].length == 3) {
                            getApp().addOtherBoard(URLDecoder.decode(rows[i][0]), URLDecoder.decode(rows[i][1]));
                        } else if (rows[i].length == 1) {
                            configStart = i + 1;
                            break;
                        }
                    }
                    if (configStart < rows.length) {
                        getApp().importConfig(rows, configStart);
                        // After a config import the current folder is forced to "SP" to match the
                        // index saved below.
                        getApp().setFolder("SP");
                        getApp().saveSettings();
                    }
                    if (start > 0) {
                        Vector threads = getApp().getThreadBookmarks();
                        for (int j = 0; j < threads.size(); j++) {
                            ThreadItem threadItem = (ThreadItem) threads.elementAt(j);
                            threadItem.readPosition = 0;
                            // Imported threads restart reading from the start of their
                            // hundred-post block: offset 257 becomes 201 and 300 becomes 301.
                            threadItem.offset = ((threadItem.offset / 100) * 100) + 1;
                        }
                    }
                    getApp().getThreadBookmarks().saveIndex("SP");
                    getApp().getBoardBookmarks().save();
                    getApp().getWebBookmarks().save();
                    getApp().saveBoards();
                    getApp().saveConfig();
                } finally {
                    clearStatus();
                }
            } else {
                int mode = getTabIndex();
                if (!getApp().isSdFolder() && mode != 4) {
                    showPopup(new ErrorMessage("SDフォルダを選択してください", Dialog.DIALOG_WARNING));
                    return;
                }
                try {
                    showStatus(new String[]{"インポート中..."});
                    boolean inThreads = true;
                    // Row 0 is the "SD" marker. Rows before the one-field "SDDATA" row are
                    // threads, later rows are media items, and duplicates found by find are
                    // skipped.
                    for (int i = 1; i < rows.length; i++) {
                        if (rows[i].length == 1) {
                            inThreads = false;
                        } else if (!inThreads) {
                            MediaItem mediaItem = new MediaItem();
                            mediaItem.load(rows[i]);
                            if (getApp().getMediaList().find(mediaItem) == null) {
                                getApp().getMediaList().addElement(mediaItem);
                                String key = mediaItem.key;
                                for (int part = 0; part < mediaItem.partCount; part++) {
                                    // Each new part gets an "import" placeholder file on SD.
                                    AppStorage.getSdStore().write(key + "." + part, "import".getBytes());
                                }
                            }
                        } else if (getApp().isSdFolder()) {
                            ThreadItem threadItem = new ThreadItem();
                            threadItem.load(rows[i]);
                            // Threads are added only on the SD folder, so importing from the SD
                            // tab on another folder brings in media only.
                            if (getApp().getThreadBookmarks().find(threadItem) == null) {
                                threadItem.readPosition = 0;
                                threadItem.offset = ((threadItem.offset / 100) * 100) + 1;
                                getApp().getThreadBookmarks().addElement(threadItem);
                                AppStorage.getSdStore().write(threadItem.key + ".jar", "import".getBytes());
                            }
                        }
                    }
                    getApp().getThreadBookmarks().save();
                    getApp().getMediaList().save();
                } finally {
                    clearStatus();
                }
            }
        }
        restoreCursor();
        refresh();
    }

    /**
     * Item 8 becomes the sort label on list tabs and item 5 a different label on the thread, web
     * and SD tabs. The "0:" fetch label is blanked outside the thread tab.
     */
    protected final String[] getMenuItems() {
        this.currentMenu = defaultMenu;
        menuItems = new String[defaultMenu.length];
        for (int i = 0; i < menuItems.length; i++) {
            menuItems[i] = defaultMenu[i];
        }
        int mode = getTabIndex();
        if (mode == 2 || mode == 1 || mode == 3 || mode == 4) {
            menuItems[8] = "8:並び替え";
        }
        if (mode == 2 || mode == 3 || mode == 4) {
            menuItems[5] = "5:\uff8c\uff9e\uff78\uff8f名変更";
        }
        if (mode != 2) {
            menuItems[10] = "0:";
        }
        return menuItems;
    }

    protected final String getHelpText() {
        return "←→で表示切替";
    }

    /**
     * A missing file is created holding just "\r\n". Readers treat files of two bytes or fewer as
     * empty, so this placeholder counts as no data.
     */
    private void ensureFile(SdStore sdStore, String name) {
        showStatus(new String[]{name + "チェック中"});
        if (!sdStore.exists(name)) {
            sdStore.write(name, "\r\n".getBytes());
        }
        clearStatus();
    }

    /**
     * Joins each item's serialize() output into one byte array, as written to BOARDBM and WEBBM
     * and read back by importFromSd through Csv.
     */
    private static byte[] serializeItems(Vector items) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < items.size(); i++) {
            text.append(((Item) items.elementAt(i)).serialize());
        }
        return text.toString().getBytes();
    }

    /**
     * The other-board list is copied only if it exists; config is copied every time, and board and
     * web bookmarks are written in their serialized form.
     */
    private void exportToSd() {
        showStatus(new String[]{"SDに\uff74\uff78\uff7d\uff8e\uff9f\uff70\uff84中"});
        try {
            FileStore fileStore = AppStorage.getFileStore();
            SdStore sdStore = AppStorage.getSdStore();
            if (fileStore.exists("otherboard")) {
                sdStore.write("otherbd", fileStore.read("otherboard"));
            }
            sdStore.write("config", fileStore.read("config"));
            sdStore.write("BOARDBM", serializeItems(getApp().getBoardBookmarks()));
            sdStore.write("WEBBM", serializeItems(getApp().getWebBookmarks()));
        } finally {
            clearStatus();
        }
    }

    /**
     * Uses sameAs, not equals, to detect duplicates, and keeps the entry already in the list.
     */
    private static void addUnique(Item item, Vector list) {
        boolean found = false;
        for (int i = 0; i < list.size(); i++) {
            if (((Item) list.elementAt(i)).sameAs(item)) {
                found = true;
                break;
            }
        }
        if (!found) {
            list.addElement(item);
        }
    }

    /**
     * Other boards and config on SD replace the local ones, while board and web bookmarks are
     * merged without duplicates. Files of two bytes or fewer, such as the ensureFile placeholders,
     * are skipped.
     */
    private void importFromSd() {
        showStatus(new String[]{"SDから\uff72\uff9d\uff8e\uff9f\uff70\uff84中"});
        try {
            W2Ch app = getApp();
            FileStore fileStore = AppStorage.getFileStore();
            SdStore sdStore = AppStorage.getSdStore();
            if (sdStore.exists("otherbd")) {
                byte[] otherBoards = sdStore.read("otherbd");
                if (otherBoards.length > 2) {
                    fileStore.write("otherboard", otherBoards);
                    app.loadOtherBoards();
                }
            }
            if (sdStore.exists("config")) {
                byte[] config = sdStore.read("config");
                if (config.length > 2) {
                    fileStore.write("config", config);
                    app.loadConfig();
                }
            }
            if (sdStore.exists("BOARDBM")) {
                byte[] boardData = sdStore.read("BOARDBM");
                if (boardData.length > 2) {
                    String[][] rows = Csv.parse(boardData);
                    BoardList boardList = getApp().getBoardBookmarks();
                    for (int i = 0; i < rows.length; i++) {
                        BoardItem boardItem = new BoardItem();
                        boardItem.load(rows[i]);
                        addUnique(boardItem, boardList);
                    }
                }
            }
            if (sdStore.exists("WEBBM")) {
                byte[] webData = sdStore.read("WEBBM");
                if (webData.length > 2) {
                    String[][] rows = Csv.parse(webData);
                    WebList webList = app.getWebBookmarks();
                    for (int i = 0; i < rows.length; i++) {
                        WebItem webItem = new WebItem();
                        webItem.load(rows[i]);
                        addUnique(webItem, webList);
                    }
                }
            }
            app.getBoardBookmarks().save();
            app.getWebBookmarks().save();
            reload();
            refresh();
        } finally {
            clearStatus();
        }
    }

    protected final void onMenuSelected(String command) {
        // Any menu other than defaultMenu is the search menu from initMenu, and its items are
        // dispatched by their first character.
        if (this.currentMenu != defaultMenu) {
            if (command.charAt(0) == '4') {
                SdStore sdStore = AppStorage.getSdStore();
                String serverUrl = W2Ch.getServerUrl();
                showStatus(new String[]{"サーバ情報出力中"});
                sdStore.write("server.inf", serverUrl.getBytes());
                clearStatus();
                // Creates BOOKMARK and BOOKMARK.1 to .5, then MEDIAIDX.SP and MEDIAIDX to
                // MEDIAIDX.5, each only if missing.
                for (int i = 0; i < 6; i++) {
                    String name = "BOOKMARK";
                    if (i > 0) {
                        name = "BOOKMARK." + i;
                    }
                    ensureFile(sdStore, name);
                }
                ensureFile(sdStore, "MEDIAIDX.SP");
                for (int i = 0; i < 6; i++) {
                    String name = "MEDIAIDX";
                    if (i > 0) {
                        name = "MEDIAIDX." + i;
                    }
                    ensureFile(sdStore, name);
                }
                // Writes 100 "__imp" files named through NumFormat with pattern "000", each
                // holding "import". The status line counts them as they are written.
                for (int i = 0; i < 100; i++) {
                    showStatus(new String[]{(i + 1) + "/100件作成中"});
                    sdStore.write("__imp" + NumFormat.format(i, "000"), "import".getBytes());
                    clearStatus();
                }
                ensureFile(sdStore, "otherbd");
                ensureFile(sdStore, "config");
                ensureFile(sdStore, "BOARDBM");
                ensureFile(sdStore, "WEBBM");
            } else if (command.charAt(0) == '5') {
                exportToSd();
            } else if (command.charAt(0) == '6') {
                importFromSd();
            } else if (command.charAt(0) == '7') {
                W2Ch.runSdImport();
                clearStatus();
            } else if (command.charAt(0) == '8') {
                openSettings();
            } else {
                // Items 1 to 3 choose the search kind that search later acts on; any other
                // character leaves state at -1 and opens nothing.
                this.state = -1;
                if (command.charAt(0) == '1') {
                    this.state = 4;
                }
                if (command.charAt(0) == '2') {
                    this.state = 5;
                }
                if (command.charAt(0) == '3') {
                    this.state = 6;
                }
                if (this.state >= 0) {
                    DisplayManager.setCurrent(new SearchInputPage(this));
                }
            }
        } else {
            super.onMenuSelected(command);
        }
    }

    protected final void adjustCursor() {
        int mode = getTabIndex();
        super.adjustCursor();
        if (mode == 2 || mode == 4) {
            // On the thread and SD tabs the cursor is put three lines before the end of the text.
            getViewState().selected = getViewState().lines.length - 3;
            refresh();
        }
    }

    /**
     * Sends the export text to the server's exp endpoint; startup errors are shown on the page
     * instead of thrown.
     */
    static void uploadExport(MenuPage menuPage, String text) {
        try {
            new ExportTask(menuPage, menuPage, W2Ch.getServerUrl() + "exp", text.getBytes()).start();
        } catch (Exception e) {
            menuPage.showError(e);
        }
    }

    /**
     * Lets other classes in the package reach the private importData.
     */
    static void importText(MenuPage menu, String data) {
        menu.importData(data);
    }

    /**
     * Sets the pending input state to 1 (export) and returns it. The mode argument is not read.
     */
    static int setMode(MenuPage menuPage, int mode) {
        menuPage.state = 1;
        return 1;
    }

    // rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original throwable propagates as is. The
        // RuntimeException return type only lets callers write throw rethrow(th) so the compiler
        // sees the path end.
        throw (T) thrown;
    }
}
