/*
 * Keeps one file store and one SD store for the whole app, each created on first request.
 */
package unnamed;

/**
 * The stores: the scratchpad and the SD card.
 */
public final class AppStorage {
    private static FileStore fileStore = null;
    private static SdStore sdStore = null;

    public static FileStore getFileStore() {
        if (fileStore == null) {
            // The file store is always a ScratchPad; Device.scratchPad relies on this cast.
            fileStore = new ScratchPad();
        }
        return fileStore;
    }

    public static SdStore getSdStore() {
        if (sdStore == null) {
            sdStore = new SdStore();
        }
        return sdStore;
    }
}
