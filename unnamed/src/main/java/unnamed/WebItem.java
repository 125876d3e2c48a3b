/*
 * Stores a web bookmark as one row of two fields: title, then URL.
 */
package unnamed;

/**
 * A web page bookmark.
 */
public class WebItem extends Item {
    public String serialize() {
        return row(new String[] {title, url});
    }

    public void load(String[] row) {
        String[] f = fields(row, 2);
        title = f[0];
        url = f[1];
    }
}
