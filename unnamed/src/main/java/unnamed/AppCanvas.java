package unnamed;

import com.nttdocomo.net.URLEncoder;
import com.nttdocomo.ui.Canvas;
import com.nttdocomo.ui.Dialog;
import com.nttdocomo.ui.Display;
import com.nttdocomo.ui.Font;
import com.nttdocomo.ui.Frame;
import com.nttdocomo.ui.Graphics;

import java.util.Vector;

import ralvato.Csv;
import w2ch.app.W2Ch;

/**
 * Base of the program's screens: a text view with links (LinkText) and a cursor on them,
 * scrolling, tabs, soft key labels, numbered menus ("1:..."), status lines, popups and the IME.
 * Keys: up/down/left/right go to onKey, select to onSelect, the others to onCommand.
 */
public abstract class AppCanvas extends Canvas {
    /**
     * Shared by all screens; every constructor adds its screen and release removes it.
     */
    private static final Vector screens = new Vector();

    private final AppCanvas parent;
    private final ViewState viewState = new ViewState();
    private String[] tabs = null;
    private int tabIndex = 0;
    private String[] status = null;
    private String notice = null;
    private int[] noticeArea = null;
    /** The open menu, null when none is shown. */
    private ViewState popup = null;
    private String[] menu = null;
    /** For a choice popup: its link number and keys. */
    private int choiceIndex = -1;
    private String[] choiceKeys = null;
    private AaList aaList = null;

    protected AppCanvas(AppCanvas parent) {
        this.parent = parent;
        screens.addElement(this);
        resetSoftLabels();
    }

    /** The open screens. */
    public static Vector getScreens() {
        return screens;
    }

    /**
     * The font height plus 2 dots of spacing, so a 12-dot font gives 14-dot rows.
     */
    public static int lineHeight() {
        return Font.getDefaultFont().getHeight() + 2;
    }

    public W2Ch getApp() {
        return W2Ch.getInstance();
    }

    public AppCanvas getParentScreen() {
        return parent;
    }

    public ViewState getViewState() {
        return viewState;
    }

    public String getTitle() {
        return "";
    }

    /** Shows a text with link markup; the selected link stays if the text still has it. */
    public void showText(String text) {
        viewState.setText(text);
    }

    public void setTabs(String[] tabs) {
        this.tabs = tabs;
    }

    public String[] getTabs() {
        return tabs;
    }

    public void setTabIndex(int index) {
        tabIndex = index;
    }

    public int getTabIndex() {
        return tabIndex;
    }

    public void selectItem(int index) {
        viewState.selected = index;
        viewState.scrollTo(index);
    }

    /** Builds the content again (on a tab change and the first time it is shown). */
    protected void reload() {
    }

    /** Builds the content again keeping the cursor. */
    public void restoreCursor() {
    }

    /** Called when a child screen returns here. */
    public void onResume() {
        restoreCursor();
    }

    /** Called when the screen becomes the current one. */
    public void onShow() {
        // text stays null until the first build, so only the first showing builds the content.
        if (viewState.text == null) {
            reload();
        }
        paint(getGraphics());
    }

    public void refresh() {
        clearStatus();
        paint(getGraphics());
    }

    /** Shows status lines at the bottom until clearStatus or refresh. */
    public void showStatus(String[] lines) {
        status = lines;
        paint(getGraphics());
    }

    public void clearStatus() {
        status = null;
        notice = null;
    }

    /** A notice over the screen at the given area, until clearStatus. */
    protected void showNotice(String text, int x, int y, int width, int height) {
        notice = text;
        noticeArea = new int[] {x, y, width, height};
    }

    /** Busy: a status line is shown. */
    public boolean isLocked() {
        // refresh and clearStatus end this state, since they null status.
        return status != null;
    }

    public void showError(Throwable e) {
        clearStatus();
        // A null message falls back to the exception's toString.
        showPopup(new ErrorMessage(e.getMessage() == null ? e.toString() : e.getMessage(), Dialog.DIALOG_ERROR));
    }

    /** Shows a dialog, or another screen over this one. */
    public void showPopup(Frame popup) {
        if (popup instanceof Dialog) {
            ((Dialog) popup).show();
        } else {
            DisplayManager.setCurrent(popup);
        }
    }

    public void resetSoftLabels() {
        // With no parent, soft1 ends the program (see confirmClose), hence the different label.
        setSoftLabel(SOFT_KEY_1, parent == null ? "終了" : "戻る");
        setSoftLabel(SOFT_KEY_2, "ﾒﾆｭｰ");
    }

    /** Opens the IME; its text comes back to processIMEEvent. */
    public void openInput(String text, int inputMode) {
        imeOn(text, 0, inputMode);
    }

    // menus

    protected String[] getMenuItems() {
        return null;
    }

    /** Help shown at the bottom when there is no status. */
    protected String getHelpText() {
        return null;
    }

    /** Opens MENU2 (the i-appli key). */
    protected void initMenu() {
    }

    public void showMainMenu() {
        String[] items = getMenuItems();
        if (items != null) {
            showMenu(items);
        }
    }

    public void showMenu(String[] items) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < items.length; i++) {
            LinkText.appendLink(i, items[i], text);
            text.append('\n');
        }
        popup = new ViewState();
        popup.setText(text.toString());
        // The cursor starts on the first item.
        popup.selected = 0;
        menu = items;
        // Cleared so a plain menu answers through onMenuSelected; showChoice sets its keys only
        // after this call for that reason.
        choiceKeys = null;
    }

    private void showChoice(int index, String[][] choices) {
        String[] names = new String[choices.length];
        String[] keys = new String[choices.length];
        for (int i = 0; i < choices.length; i++) {
            keys[i] = choices[i][0];
            names[i] = choices[i][1];
        }
        showMenu(names);
        choiceKeys = keys;
        choiceIndex = index;
    }

    public boolean isMenuShown() {
        return popup != null;
    }

    public void closeMenu() {
        popup = null;
        menu = null;
        choiceKeys = null;
    }

    /** The open menu's view, null when none is shown. */
    public ViewState getPopup() {
        return popup;
    }

    /** The key of a menu item: "1:..." 1, "*:..." 10, "#:..." 11, MENU2 24. */
    public static int menuIndex(String item) {
        // The item must not be empty. Any first character other than a digit, * or # maps to the
        // i-appli key.
        char c = item.charAt(0);
        if (c >= '0' && c <= '9') {
            return c - '0';
        }
        return c == '*' ? Display.KEY_ASTERISK : c == '#' ? Display.KEY_POUND : Display.KEY_IAPP;
    }

    /** A menu item was chosen: by default as if its key was pressed. */
    protected void onMenuSelected(String item) {
        onCommand(Display.KEY_PRESSED_EVENT, menuIndex(item));
    }

    /** A choice popup (LinkText.appendFolders) was answered. */
    protected void onItemCommit(int index, String key) {
    }

    private void choose(int item) {
        // Both are read before closeMenu clears them.
        String chosen = menu[item];
        String[] keys = choiceKeys;
        closeMenu();
        if (keys != null) {
            onItemCommit(choiceIndex, keys[item]);
        } else {
            onMenuSelected(chosen);
        }
    }

    // keys

    public void processEvent(int type, int key) {
        if (type != Display.KEY_PRESSED_EVENT) {
            return;
        }
        try {
            // This assumes the key codes from KEY_LEFT to KEY_DOWN are contiguous. While a menu is
            // open, only up and down get through, to move in it; left, right and the page keys are
            // ignored.
            if ((key >= Display.KEY_LEFT && key <= Display.KEY_DOWN) || key == 30 || key == 31) {
                if (popup == null || key == Display.KEY_UP || key == Display.KEY_DOWN) {
                    onKey(key);
                }
            } else if (popup != null) {
                if (key == Display.KEY_SELECT) {
                    choose(popup.selected);
                } else if (key == Display.KEY_SOFT1 || key == Display.KEY_SOFT2) {
                    closeMenu();
                } else {
                    // Number shortcuts work only in plain menus, and only for items of the form
                    // "d:..."; choice popups take select alone.
                    for (int i = 0; choiceKeys == null && i < menu.length; i++) {
                        if (menu[i].length() > 1 && menu[i].charAt(1) == ':' && menuIndex(menu[i]) == key) {
                            choose(i);
                            break;
                        }
                    }
                }
            } else if (!handleMenuKey(type, key)) {
                if (key == Display.KEY_SELECT) {
                    onSelect();
                } else {
                    onCommand(type, key);
                }
            }
        } catch (Exception e) {
            // A failing handler shows an error dialog instead of throwing out of the event.
            showError(e);
        }
        // A handler may have switched to another screen; only the screen still current repaints.
        if (DisplayManager.getCurrent() == this) {
            paint(getGraphics());
        }
    }

    /** Takes keys before the others; true if it used the key. */
    protected boolean handleMenuKey(int type, int key) {
        return false;
    }

    /** The arrow keys (and 30, 31: page up and down). */
    protected void onKey(int key) {
        if (key == Display.KEY_LEFT) {
            keyLeft();
        } else if (key == Display.KEY_UP) {
            keyUp(false);
        } else if (key == Display.KEY_RIGHT) {
            keyRight(false);
        } else if (key == Display.KEY_DOWN) {
            keyDown(false);
        } else {
            scroll(key == 30 ? -1 : 1);
        }
    }

    /** The other keys: 1 first, 9 last, 5 link, 7 screens, * info, soft1 close, soft2 menu, i-appli MENU2. */
    protected void onCommand(int type, int key) {
        if (key == 1) {
            viewState.scrollTop = 0;
            viewState.selected = -1;
            // With selected at -1, selectNext lands on the first link.
            viewState.selectNext();
        } else if (key == 9) {
            adjustCursor();
        } else if (key == 5) {
            followLink();
        } else if (key == 7) {
            DisplayManager.setCurrent(new ScreenSwitcher(this));
        } else if (key == Display.KEY_ASTERISK) {
            showPopup(new ErrorMessage(getTitle() + "\nSP Free:" + Device.scratchPad().freeSpace(), Dialog.DIALOG_INFO));
        } else if (key == Display.KEY_SOFT1) {
            confirmClose();
        } else if (key == Display.KEY_SOFT2) {
            showMainMenu();
        } else if (key == Display.KEY_IAPP) {
            initMenu();
        }
    }

    /** Selects the last link. */
    protected void adjustCursor() {
        viewState.selected = -1;
        viewState.selectPrevious();
        // Shows the last page. For example, 30 rows with 10 visible gives scrollTop 20.
        viewState.scrollTop = Math.max(0, viewState.rowCount() - viewState.visible);
    }

    /** The select key: a choice link opens its popup, others go to onSelect(index, target). */
    protected void onSelect() {
        int index = viewState.selected;
        // Nothing happens when no link is selected.
        if (index >= 0 && index < viewState.lines.length) {
            String[][] choices = LinkText.choices(viewState.lines[index]);
            if (choices != null) {
                showChoice(index, choices);
            } else {
                onSelect(index, viewState.lines[index]);
            }
        }
    }

    protected void onSelect(int index, String target) {
    }

    /** Key 5. */
    public void followLink() {
        openLink(false);
    }

    protected void keyUp(boolean held) {
        moveCursor(-1);
    }

    protected void keyDown(boolean held) {
        moveCursor(1);
    }

    /**
     * Up (-1) or down (1): to the link before or after if it is shown or next to the rows shown,
     * else a page further.
     */
    private void moveCursor(int step) {
        // While a menu is open the arrows move in it, not in the text.
        ViewState view = popup != null ? popup : viewState;
        int before = view.selected;
        if (step < 0) {
            view.selectPrevious();
        } else {
            view.selectNext();
        }
        // -1 when there is no further link in that direction.
        int row = view.selected != before ? view.rowOf(view.selected) : -1;
        // a wrap (ViewState.wrap) to the other end comes only once the text is scrolled to its end
        boolean wrapped = before >= 0 && row >= 0 && (row - view.rowOf(before)) * step < 0;
        // In a menu the cursor always follows. In the text it follows only to a link on a shown
        // row or one row next to them.
        if (popup != null || (!wrapped && row >= 0 && row >= view.scrollTop - 1 && row <= view.scrollTop + view.visible)) {
            view.scrollTo(view.selected);
        } else if (step < 0 ? view.scrollTop > 0 : view.scrollTop + view.visible < view.rowCount()) {
            // Otherwise the selection is put back and the text moves a page toward the next link.
            view.selected = before;
            scroll(step);
        } else if (row >= 0) {
            view.scrollTo(view.selected);
        }
    }

    /** Scrolls a page up (-1) or down (1). */
    private void scroll(int direction) {
        // A page is one row less than the view, so one row stays in sight across the move. For
        // example, 10 visible rows scroll by 9, and a view of 1 row still scrolls by 1.
        int page = Math.max(1, viewState.visible - 1);
        int last = Math.max(0, viewState.rowCount() - viewState.visible);
        viewState.scrollTop = Math.max(0, Math.min(last, viewState.scrollTop + direction * page));
    }

    /** Left: the previous tab, or a page up. */
    protected void keyLeft() {
        switchTab(-1);
    }

    /** Right: the next tab, or a page down. */
    protected void keyRight(boolean held) {
        switchTab(1);
    }

    private void switchTab(int step) {
        if (tabs == null) {
            scroll(step);
            return;
        }
        // Wraps around: with 3 tabs, left from tab 0 gives (0 - 1 + 3) % 3 = 2.
        setTabIndex((tabIndex + step + tabs.length) % tabs.length);
        clearStatus();
        reload();
    }

    // screens

    /** Soft1: closes the screen, back to the parent (the first screen ends the program). */
    public void confirmClose() {
        // The screen leaves the list before the parent is resumed or the program ends.
        release();
        if (parent == null) {
            getApp().terminate();
            return;
        }
        // The parent rebuilds before it is shown.
        parent.onResume();
        DisplayManager.setCurrent(parent);
    }

    public void release() {
        screens.removeElement(this);
        aaList = null;
    }

    public void showSearch() {
        DisplayManager.setCurrent(new SearchInputPage(this));
    }

    /** The search a SearchInputPage asks for. */
    public void search(String word, boolean forward, boolean all) {
    }

    public void openSettings() {
        DisplayManager.setCurrent(new SettingsScreen(this));
    }

    /** Opens a page through the server. */
    public void openUrl(String url) {
        TextScreen screen = new TextScreen(this);
        DisplayManager.setCurrent(screen);
        screen.load(url, null);
    }

    public String buildDatUrl(String url, int start, int finish, int last, int readCount) {
        // Only the thread URL is encoded; the numbers go in as they are.
        return W2Ch.getServerUrl() + "dat?url=" + URLEncoder.encode(url) + "&start=" + start + "&finish=" + finish
            + "&last=" + last + "&maxresno=" + readCount;
    }

    // boards and threads

    /** Key 5 (板情報ﾘﾛｰﾄﾞ): the server's board list again. */
    protected void openLink(boolean external) {
        loadBoards(false);
    }

    /** Asks the server for its board list; then the screen shown is built again. quiet: no error shown. */
    public void loadBoards(final boolean quiet) {
        Response task = new Response(this) {
            protected void execute() throws Exception {
                try {
                    byte[] jar = request(W2Ch.getServerUrl() + "board?utn=", null);
                    // This runs in the task's thread, so the screen reloaded is whichever is
                    // current when the list arrives. That screen must be an AppCanvas.
                    getApp().setBoards(Csv.parse(Utils.inflate(jar, "board")));
                    ((AppCanvas) DisplayManager.getCurrent()).reload();
                } catch (Exception e) {
                    // A quiet load drops every failure, including a failed parse.
                    if (!quiet) {
                        throw e;
                    }
                }
            }
        };
        task.setShowProgress(!quiet);
        startTask(task);
    }

    /** The board (name, url, category) of the URL in the board list, null if it is none. */
    public String[] parseSpec(String url) {
        String[][] boards = getApp().getBoardNames();
        for (int i = 0; i < boards.length; i++) {
            // Exact string match on the URL column; no normalisation.
            if (boards[i][1].equals(url)) {
                return boards[i];
            }
        }
        return null;
    }

    /** A thread's URL: read.cgi, machi's read.pl or a dat. */
    public boolean isThreadUrl(String url) {
        return url.indexOf("/read.cgi/") >= 0 || url.indexOf("/read.pl?") >= 0 || (url.indexOf("/dat/") >= 0 && url.endsWith(".dat"));
    }

    /** Opens the thread list of a board: spec {title, url[, category, keyword]}, key the search words. */
    public void openBoard(AppCanvas parent, String name, String[] spec, String key) {
        BoardPage page = new BoardPage(parent, name, spec, key, -1);
        DisplayManager.setCurrent(page);
        page.load(true, null);
    }

    /** A colour link: asks, then the program takes its colours (kept in config as "color"). */
    public void openColor(String target) {
        // The dialog's show returns the button pressed; nothing changes unless it is yes.
        if (new ErrorMessage("この配色にしますか?", Dialog.DIALOG_YESNO).show() == Dialog.BUTTON_YES) {
            Utils.setColors(target);
            Device.config().set("color", target);
            getApp().saveConfig();
            refresh();
        }
    }

    public void startTask(Thread task) {
        task.start();
    }

    // AA mode

    public AaList getAaList() {
        return aaList;
    }

    public Object[] makeItem(String row) {
        return new Object[] {row};
    }

    public void setListItems(Object[][] items) {
        // From now on paint draws this list instead of the text until clearList or release.
        aaList = new AaList(items);
    }

    public void clearList() {
        aaList = null;
    }

    // painting

    public void paint(Graphics g) {
        int width = getWidth();
        int lineHeight = lineHeight();
        int base = Font.getDefaultFont().getAscent() + 1;
        g.setColor(Utils.getColor(2));
        g.fillRect(0, 0, width, getHeight());
        g.setColor(Utils.getColor(3));
        g.drawString(getTitle(), 0, base);
        int y = lineHeight;
        if (tabs != null) {
            int x = 0;
            for (int i = 0; i < tabs.length; i++) {
                int w = Font.getDefaultFont().stringWidth(tabs[i]);
                g.drawString(tabs[i], x, y + base);
                if (i == tabIndex) {
                    // A box marks the current tab.
                    g.drawRect(x - 1, y, w, lineHeight - 1);
                }
                // Tabs are 6 dots apart.
                x += w + 6;
            }
            y += lineHeight;
        }
        String help = getHelpText();
        String[] footer = status != null ? status : help == null ? new String[0] : new String[] {help};
        // The rows left for the text after the title, tabs and footer. For example, a 240-dot
        // screen with tabs (y = 28) and one footer line gives (240 - 28) / 14 - 1 = 14.
        int rows = (getHeight() - y) / lineHeight - footer.length;
        if (aaList != null) {
            aaList.paint(g, y, width, rows * lineHeight);
        } else {
            // The text cursor is hidden while a menu is open over it.
            paintText(g, viewState, y, rows, popup == null);
        }
        g.setColor(Utils.getColor(2));
        // Clears below the text rows so nothing drawn there shows under the footer.
        g.fillRect(0, y + rows * lineHeight, width, getHeight());
        g.setColor(Utils.getColor(3));
        for (int i = 0; i < footer.length; i++) {
            g.drawString(footer[i], 0, y + (rows + i) * lineHeight + base);
        }
        if (popup != null) {
            // The menu is laid out over the text area. Only its own rows are cleared, so the text
            // stays visible below a short menu.
            popup.layout(width, rows);
            popup.scrollTo(popup.selected);
            g.setColor(Utils.getColor(2));
            g.fillRect(0, y, width, Math.min(rows, popup.rowCount()) * lineHeight);
            paintText(g, popup, y, rows, true);
        }
        if (notice != null) {
            g.setColor(Utils.getColor(2));
            g.fillRect(noticeArea[0], noticeArea[1], noticeArea[2], noticeArea[3]);
            g.setColor(Utils.getColor(3));
            g.drawString(notice, noticeArea[0], noticeArea[1] + base);
        }
    }

    private void paintText(Graphics g, ViewState view, int top, int rows, boolean cursor) {
        Font font = Font.getDefaultFont();
        int lineHeight = lineHeight();
        // The view must be laid out for this width and row count before its rows are read.
        view.layout(getWidth(), rows);
        for (int r = 0; r < rows && view.scrollTop + r < view.rowCount(); r++) {
            Vector pieces = view.row(view.scrollTop + r);
            int x = 0;
            int y = top + r * lineHeight;
            for (int i = 0; i < pieces.size(); i++) {
                String text = (String) ((Object[]) pieces.elementAt(i))[0];
                int link = ((Integer) ((Object[]) pieces.elementAt(i))[1]).intValue();
                int w = font.stringWidth(text);
                // Colour 0 is for plain text and 1 for links; paint uses 2 for the background and
                // 3 for the title and footer.
                g.setColor(Utils.getColor(link < 0 ? 0 : 1));
                g.drawString(text, x, y + font.getAscent() + 1);
                // Every piece of the selected link gets a box, so a link split over rows is boxed
                // on each.
                if (cursor && link >= 0 && link == view.selected) {
                    g.drawRect(x - 1, y, w, lineHeight - 1);
                }
                x += w;
            }
        }
    }
}
