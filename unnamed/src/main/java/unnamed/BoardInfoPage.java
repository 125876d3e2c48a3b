package unnamed;

import java.util.Vector;

/**
 * The boards of a category in the server's board list (and the other boards); 5 loads the list
 * again.
 */
public class BoardInfoPage extends AppCanvas {
    private final String category;
    /** The boards shown (name, url, category), by link number. */
    private final Vector boards = new Vector();

    public BoardInfoPage(AppCanvas parent, String category) {
        super(parent);
        this.category = category;
    }

    public String getTitle() {
        return "【" + category + "】";
    }

    protected void reload() {
        String[][] all = getApp().getBoardNames();
        // Cleared first so link numbers start again at 0 on every reload.
        boards.removeAllElements();
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < all.length; i++) {
            // Only boards whose third field equals the category are shown.
            if (category.equals(all[i][2])) {
                // The link number is the board's index in boards, because it is taken before the
                // board is added.
                LinkText.appendLink(boards.size(), all[i][1], all[i][0], text);
                text.append('\n');
                boards.addElement(all[i]);
            }
        }
        showText(text.toString());
        selectItem(LinkText.firstLink(text.toString()));
    }

    protected void onSelect(int index, String target) {
        openBoard(this, category, (String[]) boards.elementAt(index), "");
    }
}
