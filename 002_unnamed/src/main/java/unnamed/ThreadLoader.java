package unnamed;

/**
 * Loads a thread's posts for a ThreadReader (setThreadData, setPosts, onLoaded). Minimal for now.
 */
public class ThreadLoader extends Response {
    public ThreadLoader(AppCanvas owner, ThreadReader reader, String url, boolean diff, ThreadItem info, boolean advance) {
    }
}
