package unnamed;

/**
 * How a thread's posts are fetched. Minimal for now.
 */
public class DownloadSettingsScreen extends AppCanvas {
    public DownloadSettingsScreen(AppCanvas parent, ThreadItem thread) {
        super(parent);
    }
}
