package unnamed;

/**
 * A board bookmark: title, URL, its board name (category) and search keyword.
 */
public class BoardItem extends Item {
    public String boardName = "";
    public String boardKey = "";

    public String serialize() {
        return row(new String[] {title, url, boardName, boardKey});
    }

    public void load(String[] row) {
        // A row with fewer than four fields loads "" for the missing ones.
        String[] f = fields(row, 4);
        title = f[0];
        url = f[1];
        boardName = f[2];
        boardKey = f[3];
    }
}
