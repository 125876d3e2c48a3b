package unnamed;

/**
 * A board's thread list. Minimal for now.
 */
public class BoardPage extends AppCanvas {
    public BoardPage(AppCanvas parent, String name, String[] board, String key, int page) {
        super(parent);
    }

    public void load(boolean reload, String word) {
    }
}
