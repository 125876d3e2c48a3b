package unnamed;

/**
 * Posts a URL to the server's imp and imports the text of that page (MenuPage.importText).
 */
public class ImportTask extends Response {
    private final MenuPage target;
    private final String url;
    private final byte[] body;

    public ImportTask(AppCanvas owner, MenuPage target, String url, byte[] body) {
        super(owner);
        this.target = target;
        this.url = url;
        this.body = body;
    }

    protected void execute() throws Exception {
        byte[] text = request(url, body);
        // Any status but 200 fails the task, with the status in the message.
        if (status != 200) {
            throw new Exception("\uff72\uff9d\uff8e\uff9f\uff70\uff84できません(" + status + ")");
        }
        // The answer is read as text in the platform's default encoding.
        MenuPage.importText(target, new String(text));
    }
}
