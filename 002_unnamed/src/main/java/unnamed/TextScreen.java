package unnamed;

/**
 * A text, or a page through the server. Minimal for now.
 */
public class TextScreen extends AppCanvas {
    public TextScreen(AppCanvas parent) {
        super(parent);
    }

    public TextScreen(AppCanvas parent, boolean local) {
        super(parent);
    }

    public void load(String url, String referer) {
    }
}
