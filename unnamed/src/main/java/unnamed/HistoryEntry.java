package unnamed;

import w2ch.app.W2Ch;

/**
 * The media list of a folder, kept on the SD card.
 */
public class HistoryEntry extends ItemList {
    public void setFolder(String folder) {
        // Setting the folder loads that folder's list anew, dropping the items held.
        setFile(AppStorage.getSdStore(), W2Ch.mediaIndexFile(folder));
    }

    protected Item newItem() {
        return new MediaItem();
    }
}
