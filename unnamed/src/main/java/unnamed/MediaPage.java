package unnamed;

import com.nttdocomo.ui.Dialog;
import com.nttdocomo.ui.Display;
import com.nttdocomo.ui.Graphics;
import com.nttdocomo.ui.Image;
import com.nttdocomo.ui.MediaImage;
import com.nttdocomo.ui.MediaManager;

/**
 * A media file in parts, one part shown at a time (left/right: the part before/after, up/down:
 * two parts back/on, as the four parts of an image twice the screen's size lie). Parts loaded
 * from the server (web with p=0..3) can be saved to the SD card (1).
 */
public class MediaPage extends AppCanvas {
    private static final String[] MENU = {"1:SDに保存"};

    private final String url;
    private final boolean saved;
    private byte[][] parts = null;
    private Image[] images = null;
    private int part = 0;

    public MediaPage(AppCanvas parent, String url, boolean saved) {
        super(parent);
        this.url = url;
        this.saved = saved;
    }

    /** Loads the four parts of the image at the URL twice the screen's size. */
    public void load(final String referer) {
        startTask(new Response(this) {
            protected void execute() throws Exception {
                // All four parts must load: one non-200 reply aborts the whole task and setParts
                // is never reached.
                byte[][] loaded = new byte[4][];
                for (int p = 0; p < loaded.length; p++) {
                    loaded[p] = request(TextScreen.webUrl(url, referer, "&p=" + p), null);
                    if (status != 200) {
                        throw new Exception("画像を取得できません(" + status + ")\n" + url);
                    }
                }
                setParts(loaded);
            }
        });
    }

    /** Shows the parts (import placeholders are loaded from the URL). */
    public void setParts(byte[][] parts) {
        // A missing or placeholder part makes the whole set be fetched again, without referer, and
        // the current parts stay as they were.
        for (int i = 0; i < parts.length; i++) {
            if (parts[i] == null || FileStore.isPlaceholder(parts[i])) {
                load(null);
                return;
            }
        }
        this.parts = parts;
        images = new Image[parts.length];
        for (int i = 0; i < parts.length; i++) {
            try {
                MediaImage media = MediaManager.getImage(parts[i]);
                media.use();
                images[i] = media.getImage();
            } catch (RuntimeException e) {
                images[i] = null;
            }
        }
        part = 0;
        refresh();
    }

    /** Saves the parts as a media of the folder (type 0: an image, 2: parts). */
    static void save(AppCanvas screen, String url, int type, byte[][] parts) {
        HistoryEntry media = screen.getApp().getMediaList();
        if (media == null) {
            screen.showPopup(new ErrorMessage("SDカードがありません", Dialog.DIALOG_ERROR));
            return;
        }
        MediaItem item = new MediaItem();
        item.type = type;
        item.url = url;
        // The key is the current time in milliseconds, so the files are named like
        // "1234567890123.0", "1234567890123.1".
        item.key = Long.toString(System.currentTimeMillis());
        // The text after the last '/', or the whole URL if it has none.
        item.title = url.substring(url.lastIndexOf('/') + 1);
        item.writeParts(parts);
        media.addElement(item);
        media.save();
        screen.showPopup(new ErrorMessage("保存しました", Dialog.DIALOG_INFO));
    }

    public String getTitle() {
        // Shows "0/0" until parts are set.
        return "【" + (parts == null ? 0 : part + 1) + "/" + (parts == null ? 0 : parts.length) + "】" + url;
    }

    protected String[] getMenuItems() {
        return saved || parts == null ? null : MENU;
    }

    protected void onCommand(int type, int key) {
        // Same condition as getMenuItems, so key 1 only saves what the menu offers to save.
        if (type == Display.KEY_PRESSED_EVENT && key == 1 && !saved && parts != null) {
            save(this, url, 2, parts);
        } else {
            super.onCommand(type, key);
        }
    }

    private void move(int step) {
        // Out-of-range steps are ignored rather than clamped; with four parts, down from part 2
        // stays on part 2.
        if (parts != null && part + step >= 0 && part + step < parts.length) {
            part += step;
        }
    }

    protected void keyLeft() {
        move(-1);
    }

    protected void keyRight(boolean held) {
        move(1);
    }

    protected void keyUp(boolean held) {
        if (isMenuShown()) {
            super.keyUp(held);
        } else {
            move(-2);
        }
    }

    protected void keyDown(boolean held) {
        if (isMenuShown()) {
            super.keyDown(held);
        } else {
            move(2);
        }
    }

    public void paint(Graphics g) {
        super.paint(g);
        if (parts != null && !isMenuShown()) {
            if (images[part] != null) {
                g.drawImage(images[part], 0, lineHeight());
            } else {
                g.drawString(parts[part].length + "bytes", 0, 2 * lineHeight());
            }
        }
    }
}
