package unnamed;

/**
 * Opens a thread that has no cache: a new ThreadReader loads it (ThreadLoader) and takes this
 * screen's place.
 */
public class ThreadPage extends AppCanvas {
    private final ThreadItem item;

    public ThreadPage(AppCanvas parent, ThreadItem item) {
        super(parent);
        this.item = item;
    }

    /** Opens the thread, the folder's bookmark of it if there is one: from its cache, else loaded. */
    public static void open(AppCanvas parent, ThreadItem item) {
        // The folder's bookmark is used over the given item, so its cursor, offset and NG words
        // apply.
        ThreadItem saved = (ThreadItem) parent.getApp().getThreadBookmarks().find(item);
        if (saved != null) {
            item = saved;
        }
        byte[] cache = ThreadReader.loadCached(item.key);
        // Without a cache the ThreadPage loads the thread in reload.
        if (cache == null) {
            DisplayManager.setCurrent(new ThreadPage(parent, item));
            return;
        }
        // An open reader of the same URL is shown again rather than a second one being made.
        ThreadReader reader = ThreadReader.findReader(item);
        if (reader == null) {
            reader = new ThreadReader(parent, item, Utils.splitPosts(Utils.decode(cache)), cache);
        }
        DisplayManager.setCurrent(reader);
    }

    public String getTitle() {
        return "【スレ内容】" + item.title;
    }

    protected void reload() {
        showText("スレ内容取得中");
        // The new reader has no thread yet, which makes ThreadLoader put it in this page's place
        // once loaded.
        new ThreadReader(getParentScreen()).loadThread(item, item.count(), false, false);
    }
}
