package unnamed;

/**
 * Posts a URL to the server's imp and imports the text it returns (MenuPage.importText). Minimal for now.
 */
public class ImportTask extends Response {
    public ImportTask(AppCanvas owner, MenuPage target, String url, byte[] body) {
    }
}
