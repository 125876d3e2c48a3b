package unnamed;

/**
 * Fetches each URL in turn and hands the reply to MenuPage.onDownloadComplete. Minimal for now.
 */
public class ThreadFetcher extends Response {
    public ThreadFetcher(AppCanvas owner, MenuPage target, java.util.Vector urls, String label, boolean wait) {
    }
}
