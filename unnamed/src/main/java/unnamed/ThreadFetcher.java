package unnamed;

import java.util.Vector;

/**
 * Fetches each URL in turn (none for a null) and hands the reply to MenuPage.onDownloadComplete.
 */
public class ThreadFetcher extends Response {
    private final MenuPage target;
    private final Vector urls;

    public ThreadFetcher(AppCanvas owner, MenuPage target, Vector urls, String label, boolean wait) {
        super(owner);
        this.target = target;
        this.urls = urls;
    }

    protected void execute() throws Exception {
        // i is the URL's place in the list, so MenuPage can match each reply. Null entries are
        // skipped but keep their index.
        for (int i = 0; i < urls.size(); i++) {
            String url = (String) urls.elementAt(i);
            if (url != null) {
                byte[] body = requestBlocks(url);
                target.onDownloadComplete(this, i, body, status);
            }
        }
    }
}
