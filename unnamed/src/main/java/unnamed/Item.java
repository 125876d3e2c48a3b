package unnamed;

import com.nttdocomo.net.URLDecoder;
import com.nttdocomo.net.URLEncoder;

/**
 * A bookmark. Saved as one CSV row of URL-encoded fields.
 */
public abstract class Item {
    public String title = "";
    public String url = "";

    /** The item's row, ending with a newline. */
    public abstract String serialize();

    public abstract void load(String[] row);

    public boolean sameAs(Item item) {
        // The same bookmark means the same URL; titles are not compared.
        return url.equals(item.url);
    }

    /** The item's line in a list: a link with number index to its URL. */
    public String format(int index) {
        StringBuffer line = new StringBuffer();
        LinkText.appendLink(index, url, title, line);
        return line.append('\n').toString();
    }

    /** A CSV row of the fields URL-encoded. */
    public static String row(String[] fields) {
        StringBuffer row = new StringBuffer();
        for (int i = 0; i < fields.length; i++) {
            // Each field is quoted and URL-encoded, so commas and quotes inside it cannot split
            // the row: {"a", "b"} gives "a","b" and a newline.
            row.append(i == 0 ? "\"" : ",\"").append(URLEncoder.encode(fields[i])).append('"');
        }
        return row.append('\n').toString();
    }

    /** The row's fields decoded, "" for those it lacks. */
    public static String[] fields(String[] row, int count) {
        String[] fields = new String[count];
        for (int i = 0; i < count; i++) {
            // Fields past the row's end become ""; extra fields in the row are ignored.
            fields[i] = i < row.length ? URLDecoder.decode(row[i]) : "";
        }
        return fields;
    }

    static int number(String field, int otherwise) {
        try {
            // Text that is not a number, such as "12x", gives otherwise.
            return Integer.parseInt(field);
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }
}
