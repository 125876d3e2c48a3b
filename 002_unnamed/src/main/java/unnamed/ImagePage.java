package unnamed;

/**
 * An image. Minimal for now.
 */
public class ImagePage extends AppCanvas {
    public ImagePage(AppCanvas parent) {
        super(parent);
    }

    public void open(String url, String referer) {
    }

    public void show(String url, byte[] jpeg) {
    }
}
