package unnamed;

/**
 * The names of all boards (the server's and the other ones) by category; selecting one opens
 * its thread list.
 */
public class ListBoardPage extends AppCanvas {
    private final String[][] boards;

    public ListBoardPage(AppCanvas parent, String[][] boards) {
        super(parent);
        this.boards = boards;
        StringBuffer text = new StringBuffer();
        String category = null;
        for (int i = 0; i < boards.length; i++) {
            // Rows must be grouped by category (column 2): a header is written each time the
            // category differs from the row before, so scattered rows repeat it.
            if (!boards[i][2].equals(category)) {
                category = boards[i][2];
                text.append('【').append(category).append("】\n");
            }
            LinkText.appendLink(i, boards[i][1], boards[i][0], text);
            text.append('\n');
        }
        showText(text.toString());
        getViewState().selected = LinkText.firstLink(text.toString());
    }

    public String getTitle() {
        return "【板一覧】";
    }

    protected void onSelect(int index, String target) {
        // The link number is the row index into boards.
        openBoard(this, boards[index][2], boards[index], "");
    }
}
