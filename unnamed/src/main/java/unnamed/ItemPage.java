/*
 * Lets the user mark items of a bookmark list, then delete them or move them to another folder.
 * The text holds an optional folder line as link 0, then each item as link i+1 boxed by its mark.
 * Each command changes the stores first, then removes the items from the list and saves it.
 */
package unnamed;

import com.nttdocomo.ui.Display;

import java.util.Vector;

import w2ch.app.W2Ch;

/**
 * Moves and deletes the items of a list: select marks an item; the menu deletes the marked
 * ones or, for threads and media (lists of a folder), moves them to the folder chosen at the top.
 */
public class ItemPage extends AppCanvas {
    private static final String[] MENU = {"1:削除", "2:移動"};

    private final ItemList list;
    /**
     * Marked items, toggled by select and cleared after each command.
     */
    private final Vector marked = new Vector();
    private final String[] keys;
    private final String[] names;
    /**
     * Move destination; starts as the current folder, so moving is refused until another is
     * picked.
     */
    private String folder;

    public ItemPage(AppCanvas parent, ItemList list) {
        super(parent);
        this.list = list;
        W2Ch app = getApp();
        folder = app.getFolder();
        keys = app.getFolderKeys();
        names = app.getFolderNames();
        build(1);
    }

    private boolean inFolder() {
        return list instanceof Record || list instanceof HistoryEntry;
    }

    private void build(int selected) {
        StringBuffer text = new StringBuffer();
        if (inFolder() && keys.length > 0) {
            text.append("移動先:");
            LinkText.appendFolders(0, -1, folder, keys, names, text);
            text.append('\n');
        }
        for (int i = 0; i < list.size(); i++) {
            Item item = (Item) list.elementAt(i);
            text.append(marked.contains(item) ? "■" : "□");
            LinkText.appendLink(i + 1, "", item.title, text);
            text.append('\n');
        }
        showText(text.toString());
        getViewState().selected = selected;
    }

    public String getTitle() {
        return "【移動/削除】";
    }

    protected String[] getMenuItems() {
        return inFolder() ? MENU : new String[] {MENU[0]};
    }

    protected void onSelect(int index, String target) {
        // Link numbers are list index plus one, because link 0 is the folder line.
        Object item = list.elementAt(index - 1);
        if (!marked.removeElement(item)) {
            marked.addElement(item);
        }
        build(index);
    }

    protected void onItemCommit(int index, String key) {
        folder = key;
        build(0);
    }

    protected void onCommand(int type, int key) {
        // Delete always runs; move needs a folder list and a destination other than the current
        // folder.
        if (type == Display.KEY_PRESSED_EVENT && (key == 1 || (key == 2 && inFolder() && !folder.equals(getApp().getFolder())))) {
            Record target = null;
            HistoryEntry media = null;
            if (key == 2 && list instanceof Record) {
                target = new Record();
                target.setFolder(folder);
            } else if (key == 2) {
                media = new HistoryEntry();
                media.setFolder(folder);
            }
            for (int i = 0; i < marked.size(); i++) {
                Item item = (Item) marked.elementAt(i);
                if (item instanceof ThreadItem) {
                    String jar = ((ThreadItem) item).key + ".jar";
                    if (target != null) {
                        // The jar is read here, before any delete below, so the moved thread keeps
                        // its data.
                        target.save(folder, (ThreadItem) item, list.getStore().read(jar));
                    }
                    // The jar is removed on delete and on moves to a different store; with the
                    // same store object it stays.
                    if (target == null || target.getStore() != list.getStore()) {
                        list.getStore().delete(jar);
                    }
                } else if (media != null) {
                    // Moved media keep their part files; only the entry goes to the destination
                    // list.
                    media.addElement(item);
                } else if (item instanceof MediaItem) {
                    // A deleted media item's parts are files key.0 to key.(partCount-1); e.g.
                    // partCount 3 deletes key.0, key.1, key.2.
                    for (int p = 0; p < ((MediaItem) item).partCount; p++) {
                        list.getStore().delete(((MediaItem) item).key + "." + p);
                    }
                }
                list.removeElement(item);
            }
            if (media != null) {
                media.save();
            }
            list.save();
            marked.removeAllElements();
            build(1);
            return;
        }
        super.onCommand(type, key);
    }
}
