package unnamed;

/**
 * Posts the export text to the server's exp and shows the session id it returns. Minimal for now.
 */
public class ExportTask extends Response {
    public ExportTask(AppCanvas owner, MenuPage target, String url, byte[] body) {
    }
}
