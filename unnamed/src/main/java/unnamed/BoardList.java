package unnamed;

/**
 * The board bookmarks (scratchpad file BOARDBM).
 */
public class BoardList extends ItemList {
    public BoardList() {
        // Making the list loads the bookmarks from the scratchpad at once.
        setFile(AppStorage.getFileStore(), "BOARDBM");
    }

    protected Item newItem() {
        return new BoardItem();
    }
}
