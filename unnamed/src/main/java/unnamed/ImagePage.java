package unnamed;

import com.nttdocomo.ui.Display;
import com.nttdocomo.ui.Graphics;
import com.nttdocomo.ui.Image;
import com.nttdocomo.ui.MediaImage;
import com.nttdocomo.ui.MediaManager;

/**
 * An image through the server's web, made to fit the screen (a URL that is no image shows as
 * text). 1 shows it twice as large in four parts (MediaPage), 2 saves it to the SD card.
 */
public class ImagePage extends TextScreen {
    private static final String[] MENU = {"1:拡大表示", "2:SDに保存"};

    private MediaImage media = null;
    private Image image = null;
    private byte[] jpeg = null;

    public ImagePage(AppCanvas parent) {
        super(parent);
    }

    public void open(String url, String referer) {
        load(url, referer);
    }

    /** Shows the image (a saved one; an import placeholder is loaded from the URL). */
    public void show(String url, byte[] jpeg) {
        this.url = url;
        // With no saved bytes, or only an import placeholder, the image is fetched from the URL.
        if (jpeg == null || FileStore.isPlaceholder(jpeg)) {
            open(url, null);
        } else {
            showImage(jpeg);
        }
    }

    protected void showImage(byte[] jpeg) {
        media = MediaManager.getImage(jpeg);
        // The media is put to use before its image is taken.
        media.use();
        image = media.getImage();
        // The bytes are kept so command 2 can save them.
        this.jpeg = jpeg;
        refresh();
    }

    /** The image's memory is given back when the page closes. */
    public void release() {
        super.release();
        // Nothing to give back if no image was ever shown.
        if (media != null) {
            media.dispose();
        }
    }

    public String getTitle() {
        return image == null ? super.getTitle() : "【画像】" + url;
    }

    protected String[] getMenuItems() {
        // Until an image is shown, the page keeps the text page's menu.
        return image == null ? super.getMenuItems() : MENU;
    }

    protected void onCommand(int type, int key) {
        // Both image commands work only once an image is shown.
        if (image != null && type == Display.KEY_PRESSED_EVENT && key == 1) {
            MediaPage page = new MediaPage(this, url, false);
            DisplayManager.setCurrent(page);
            page.load(referer);
        } else if (image != null && type == Display.KEY_PRESSED_EVENT && key == 2) {
            // The image is saved as a single part at offset 0.
            MediaPage.save(this, url, 0, new byte[][] {jpeg});
        } else {
            super.onCommand(type, key);
        }
    }

    public void paint(Graphics g) {
        super.paint(g);
        if (image != null && !isMenuShown()) {
            // Drawn below the first text line, and hidden while the menu is shown.
            g.drawImage(image, 0, lineHeight());
        }
    }
}
