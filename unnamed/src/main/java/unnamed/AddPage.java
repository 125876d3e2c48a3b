/*
 * Shows three links: name, URL and 登録. Selecting either field opens the IME on its current value;
 * the committed text replaces it and moves the cursor to the next link.
 */
package unnamed;

/**
 * Registers a BBS by its name and URL; it is kept with the other boards (category "その他").
 */
public class AddPage extends AppCanvas {
    /** name, URL */
    private final String[] fields = {"", "http://"};
    /**
     * The field the IME was opened for; processIMEEvent writes the committed text there.
     */
    private int editing = 0;

    public AddPage(AppCanvas parent) {
        super(parent);
        build(0);
    }

    private void build(int selected) {
        StringBuffer text = new StringBuffer("板名:");
        LinkText.appendLink(0, "", fields[0].length() == 0 ? "(入力)" : fields[0], text);
        text.append("\nURL:");
        LinkText.appendLink(1, "", fields[1], text);
        text.append('\n');
        LinkText.appendLink(2, "", "登録", text);
        showText(text.toString());
        getViewState().selected = selected;
    }

    public String getTitle() {
        return "【BBS登録】";
    }

    protected void onSelect(int index, String target) {
        if (index < fields.length) {
            editing = index;
            openInput(fields[index], index == 0 ? 0 : 1);
        } else if (fields[0].length() > 0 && fields[1].length() > "http://".length()) {
            getApp().addOtherBoard(fields[0], fields[1]);
            getApp().saveBoards();
            confirmClose();
        }
    }

    public void processIMEEvent(int type, String text) {
        if (type == IME_COMMITTED) {
            fields[editing] = text;
            build(editing + 1);
        }
    }
}
