package unnamed;

/**
 * A request to the server in its own thread; the reply's headers thread-speed, readed-max-resno and max-resno. Minimal for now.
 */
public class Response extends Thread {
    public String lastModified = null;
    public String position = null;
    public String count = null;

    public void setShowProgress(boolean show) {
    }
}
