package unnamed;

import java.util.Hashtable;

/**
 * The settings kept in the file "config": rows "key","value" (URL-encoded).
 */
public final class Config {
    private final Hashtable values = new Hashtable();

    /** The value, "" if it is not set. */
    public String get(String key) {
        String value = (String) values.get(key);
        // Never returns null.
        return value == null ? "" : value;
    }

    public void set(String key, String value) {
        values.put(key, value);
    }

    /** Takes the settings from the rows starting at start. */
    public void load(String[][] rows, int start) {
        // Cleared first, so settings missing from the rows are dropped.
        values.clear();
        for (int i = start; i < rows.length; i++) {
            // Only rows of exactly two fields are taken; any others are skipped.
            if (rows[i].length == 2) {
                String[] row = Item.fields(rows[i], 2);
                values.put(row[0], row[1]);
            }
        }
    }

    public byte[] serialize() {
        StringBuffer text = new StringBuffer();
        // A Hashtable keeps no order, so the rows come out in no set order.
        java.util.Enumeration keys = values.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            text.append(Item.row(new String[] {key, (String) values.get(key)}));
        }
        return text.toString().getBytes();
    }

    /** Saving threads to the scratchpad is allowed (setting "sp" not "0"). */
    public boolean spEnabled() {
        // Unset ("") counts as allowed; only "0" turns saving off.
        return !"0".equals(get("sp"));
    }
}
