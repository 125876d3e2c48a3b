/*
 * Runs as a Response task: fetches the URL in blocks, stores the resulting thread data and posts
 * in the reader, and reports the outcome to onLoaded. Whether the reader is opening is noted
 * before the request, so the waiting ThreadPage is handled on failure and replaced on success.
 */
package unnamed;

/**
 * Loads a thread's posts for a ThreadReader (setThreadData, setPosts, onLoaded): new posts only
 * (diff) are merged with the reader's data. A reader that had no thread yet (ThreadPage) is
 * shown when its thread has come.
 */
public class ThreadLoader extends Response {
    private final ThreadReader reader;
    private final String url;
    private final boolean diff;
    private final ThreadItem info;
    private final boolean advance;

    public ThreadLoader(AppCanvas owner, ThreadReader reader, String url, boolean diff, ThreadItem info, boolean advance) {
        super(owner);
        this.reader = reader;
        this.url = url;
        this.diff = diff;
        this.info = info;
        this.advance = advance;
    }

    protected void execute() throws Exception {
        boolean opening = reader.getThread() == null;
        try {
            byte[] body = requestBlocks(url);
            byte[] data = ThreadReader.getThreadData(reader);
            if (status == 200) {
                // The diff body carries only changed blocks and is merged into cached data; with
                // no cache it is used whole.
                data = diff && data != null ? Utils.mergeDiff(data, body) : body;
                ThreadReader.setThreadData(reader, data);
                ThreadReader.setPosts(reader, Utils.splitPosts(Utils.decode(data)));
            } else if (status != 304) {
                // A 304 keeps the cached data; any other status passes null to onLoaded.
                data = null;
            }
            ThreadReader.onLoaded(reader, info, data, speed, position, count, diff, advance);
        } catch (Exception e) {
            // A reader that never got its thread is released and its ThreadPage closed before the
            // error is rethrown.
            if (opening) {
                reader.release();
                if (DisplayManager.getCurrent() instanceof ThreadPage) {
                    ((AppCanvas) DisplayManager.getCurrent()).confirmClose();
                }
            }
            throw e;
        }
        if (opening) {
            if (DisplayManager.getCurrent() instanceof ThreadPage) {
                ((AppCanvas) DisplayManager.getCurrent()).release();
            }
            DisplayManager.setCurrent(reader);
        }
    }
}
