package unnamed;

/**
 * The boards of a category. Minimal for now.
 */
public class BoardInfoPage extends AppCanvas {
    public BoardInfoPage(AppCanvas parent, String category) {
        super(parent);
    }
}
