/*
 * Builds a form whose three fields and a post button are links, edits a field through the IME when
 * its link is selected, and posts the fields URL-encoded to the server's write address in a
 * background Response. The text is rebuilt after each committed edit so the link labels show the
 * current values. A reply that starts with the success marker closes the form and, if the parent
 * is a ThreadReader, refreshes its thread.
 */
package unnamed;

import com.nttdocomo.net.URLEncoder;
import com.nttdocomo.ui.Dialog;

import w2ch.app.W2Ch;

/**
 * Posts a reply in the program: name, mail and message (each typed), sent to the server's write
 * with the login id as the owner's UTN. After a post the reader fetches the new posts.
 */
public class PostForm extends AppCanvas {
    private final String title;
    private final String host;
    private final String board;
    private final String key;
    private final String id;
    private final String number;
    /** name, mail, message */
    private final String[] fields;
    /**
     * Index into fields of the field whose IME input is pending; processIMEEvent stores the
     * committed text there.
     */
    private int editing = 0;

    public PostForm(AppCanvas parent, String title, String host, String board, String key, String id, String password,
                    String quote, String number) {
        super(parent);
        this.title = title;
        this.host = host;
        this.board = board;
        this.key = key;
        this.id = id;
        this.number = number;
        // Defaults are an empty name, "sage" as mail, and the quote plus a newline as body (empty
        // if there is no quote); build(2) places the cursor on the body.
        fields = new String[] {"", "sage", quote.length() == 0 ? "" : quote + "\n"};
        build(2);
    }

    /**
     * Link numbers 0 to 2 are the fields in order and 3 is the post button; an empty field shows
     * "(入力)" instead of its value.
     */
    private void build(int selected) {
        String[] labels = {"名前:", "メール:", "本文:\n"};
        StringBuffer text = new StringBuffer(title).append('\n');
        for (int i = 0; i < fields.length; i++) {
            text.append(labels[i]);
            LinkText.appendLink(i, "", fields[i].length() == 0 ? "(入力)" : fields[i], text);
            text.append('\n');
        }
        LinkText.appendLink(3, "", "書き込む", text);
        showText(text.toString());
        getViewState().selected = selected;
    }

    public String getTitle() {
        return number.length() == 0 ? "【書込】" : "【書込】>>" + number;
    }

    protected void onSelect(int index, String target) {
        if (index < fields.length) {
            editing = index;
            // The body opens the IME in mode 0, name and mail in mode 1.
            openInput(fields[index], index == 2 ? 0 : 1);
        } else {
            startTask(new Response(this) {
                protected void execute() throws Exception {
                    String form = "server=" + URLEncoder.encode(host) + "&bbs=" + board + "&key=" + key + "&name="
                        + URLEncoder.encode(fields[0]) + "&mail=" + URLEncoder.encode(fields[1]) + "&content="
                        + URLEncoder.encode(fields[2]) + "&utn=" + URLEncoder.encode(id);
                    String result = new String(request(W2Ch.getServerUrl() + "write", form.getBytes()));
                    // A 200 reply with only whitespace still counts as a failure.
                    if (status != 200 || result.trim().length() == 0) {
                        throw new Exception("書き込めません(" + status + ")");
                    }
                    posted(result);
                }
            });
        }
    }

    private void posted(String result) {
        // The trimmed reply is shown either way, as info on success and as an error otherwise.
        boolean done = result.startsWith("【書きこみました");
        showPopup(new ErrorMessage(result.trim(), done ? Dialog.DIALOG_INFO : Dialog.DIALOG_ERROR));
        if (done) {
            confirmClose();
            if (getParentScreen() instanceof ThreadReader) {
                ((ThreadReader) getParentScreen()).refreshThread();
            }
        }
    }

    public void processIMEEvent(int type, String text) {
        // Only committed input is kept; build(editing) redraws the labels and keeps the cursor on
        // the edited field.
        if (type == IME_COMMITTED) {
            fields[editing] = text;
            build(editing);
        }
    }
}
