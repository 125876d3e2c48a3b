package unnamed;

/**
 * Opens a thread that has no cache yet. Minimal for now.
 */
public class ThreadPage extends AppCanvas {
    public ThreadPage(AppCanvas parent, ThreadItem item) {
        super(parent);
    }
}
