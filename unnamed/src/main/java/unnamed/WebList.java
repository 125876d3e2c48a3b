package unnamed;

/**
 * The web page bookmarks (scratchpad file WEBBM).
 */
public class WebList extends ItemList {
    public WebList() {
        // On the scratchpad store, whatever folder is chosen.
        setFile(AppStorage.getFileStore(), "WEBBM");
    }

    protected Item newItem() {
        // So the rows of WEBBM load as web bookmarks.
        return new WebItem();
    }
}
