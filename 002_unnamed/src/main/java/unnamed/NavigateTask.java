package unnamed;

/**
 * Opens a URL for a ThreadReader (ThreadReader.accessForwardReturn). Minimal for now.
 */
public class NavigateTask extends Response {
    public NavigateTask(ThreadReader reader, String url) {
    }
}
