package unnamed;

import java.util.Vector;

/**
 * A list of bookmarks kept in one file of a store.
 */
public abstract class ItemList extends Vector {
    private FileStore store = null;
    private String name = null;

    /** Where the list is kept; loads it from there. */
    protected void setFile(FileStore store, String name) {
        this.store = store;
        this.name = name;
        // Items held before are dropped, so the list matches the file.
        removeAllElements();
        String[][] rows = store.readRows(name);
        for (int i = 0; i < rows.length; i++) {
            // Rows of one field or fewer are skipped.
            if (rows[i].length > 1) {
                Item item = newItem();
                item.load(rows[i]);
                addElement(item);
            }
        }
    }

    protected abstract Item newItem();

    public FileStore getStore() {
        return store;
    }

    public void save() {
        // Every save rewrites the whole file.
        store.write(name, serialize());
    }

    byte[] serialize() {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < size(); i++) {
            text.append(((Item) elementAt(i)).serialize());
        }
        return text.toString().getBytes();
    }

    /** Adds the item and saves the list, unless the list has the same bookmark. */
    public void addBookmark(Item item) {
        // If the same bookmark is already there, nothing is added and the file is not written.
        if (find(item) == null) {
            addElement(item);
            save();
        }
    }

    /** The item that is the same bookmark, null if there is none. */
    public Item find(Item item) {
        for (int i = 0; i < size(); i++) {
            // The first match is returned.
            if (((Item) elementAt(i)).sameAs(item)) {
                return (Item) elementAt(i);
            }
        }
        return null;
    }
}
