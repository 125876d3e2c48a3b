package unnamed;

import w2ch.app.W2Ch;

/**
 * The thread bookmarks of one folder (SP: the scratchpad, others: the SD card) and the
 * threads' posts kept there.
 */
public class Record extends ItemList {
    private String folder = "SP";

    public void setFolder(String folder) {
        this.folder = folder;
        // "SP" selects the scratchpad; any other folder name selects the SD card.
        setFile("SP".equals(folder) ? AppStorage.getFileStore() : AppStorage.getSdStore(), fileName(folder));
    }

    protected Item newItem() {
        return new ThreadItem();
    }

    public String fileName(String folder) {
        return W2Ch.bookmarkFile(folder);
    }

    /** Saves the list under the bookmark file of the folder. */
    public void saveIndex(String folder) {
        // Written to the store chosen by setFolder, under the file name of the folder given here.
        getStore().write(fileName(folder), serialize());
    }

    /** Saves the thread (added if new) and its posts. */
    public void save(String folder, ThreadItem info, byte[] data) {
        ThreadItem item = (ThreadItem) find(info);
        if (item == null) {
            item = new ThreadItem();
            addElement(item);
        }
        item.copyFrom(info);
        if (data != null) {
            // The posts are stored under the thread key plus ".jar". With null data only the
            // bookmark is updated.
            getStore().write(info.key + ".jar", data);
        }
        saveIndex(folder);
    }

    /** Removes the thread and its posts. */
    public void delete(ThreadItem info) {
        Item item = find(info);
        if (item != null) {
            removeElement(item);
        }
        // The posts file is deleted even when the thread is not in the list.
        getStore().delete(info.key + ".jar");
        saveIndex(folder);
    }
}
