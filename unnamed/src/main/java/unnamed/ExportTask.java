package unnamed;

import com.nttdocomo.ui.Dialog;

import w2ch.app.W2Ch;

/**
 * Posts the export text to the server's exp and shows the session id it returns, with the URL
 * (expdat) that imports the text again.
 */
public class ExportTask extends Response {
    private final String url;
    private final byte[] body;

    public ExportTask(AppCanvas owner, MenuPage target, String url, byte[] body) {
        super(owner);
        this.url = url;
        this.body = body;
    }

    protected void execute() throws Exception {
        // The answer's text, trimmed, is the session id.
        String session = new String(request(url, body)).trim();
        // Any status but 200 fails the task, with the status in the message.
        if (status != 200) {
            throw new Exception("\uff74\uff78\uff7d\uff8e\uff9f\uff70\uff84できません(" + status + ")");
        }
        owner.showPopup(new ErrorMessage("ID:" + session + "\n" + withSession(W2Ch.getServerUrl() + "expdat", session),
            Dialog.DIALOG_INFO));
    }
}
