package unnamed;

/**
 * Opens a URL in the phone's browser for a ThreadReader when the program cannot wait for the
 * browser: in its own thread it saves the thread, then the program ends and the browser opens
 * (ThreadReader.forwardReturn).
 */
public class NavigateTask extends Response {
    private final ThreadReader reader;
    private final String url;

    public NavigateTask(ThreadReader reader, String url) {
        super(reader);
        this.reader = reader;
        this.url = url;
        // No progress status is shown; the task only hands the URL to ThreadReader.forwardReturn.
        setShowProgress(false);
    }

    protected void execute() throws Exception {
        ThreadReader.forwardReturn(reader, true, url);
    }
}
