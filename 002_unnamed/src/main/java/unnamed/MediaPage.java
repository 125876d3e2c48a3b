package unnamed;

/**
 * A media file in parts. Minimal for now.
 */
public class MediaPage extends AppCanvas {
    public MediaPage(AppCanvas parent, String url, boolean saved) {
        super(parent);
    }

    public void setParts(byte[][] parts) {
    }
}
