package unnamed;

import java.util.Vector;

/**
 * The link markup of the program's texts: '\u0001', a 4-digit link number, the target,
 * optionally '\u0010' and the label shown instead of the target, then '\u0002'.
 */
public final class LinkText {
    static final char START = '\u0001';
    static final char END = '\u0002';
    static final char LABEL = '\u0010';
    /** Starts the target of a choice link: then key '\u0004' name pairs, each after '\u0003'. */
    static final char CHOICE = '\u0003';
    static final char NAME = '\u0004';

    public static int appendLink(int index, String text, StringBuffer buffer) {
        return appendLink(index, text, null, buffer);
    }

    public static int appendLink(int index, String target, String label, StringBuffer buffer) {
        buffer.append(START).append(NumFormat.format(index, "0000")).append(target);
        if (label != null) {
            buffer.append(LABEL).append(label);
        }
        buffer.append(END);
        return index;
    }

    /**
     * Appends a choice of folders as link number index, showing the name of the selected one
     * (or, if selected is negative, of the current key). Returns the link number.
     */
    public static int appendFolders(int index, int selected, String current, String[] keys, String[] names, StringBuffer buffer) {
        StringBuffer target = new StringBuffer();
        for (int i = 0; i < keys.length; i++) {
            target.append(CHOICE).append(keys[i]).append(NAME).append(names[i]);
            if (selected < 0 && keys[i].equals(current)) {
                selected = i;
            }
        }
        return appendLink(index, target.toString(), names[selected < 0 ? 0 : selected] + "▼", buffer);
    }

    /** The number of the first link in the text, -1 if it has none. */
    public static int firstLink(String text) {
        int start = text.indexOf(START);
        return start < 0 ? -1 : Integer.parseInt(text.substring(start + 1, start + 5));
    }

    /**
     * Splits the text into pieces {shown text, Integer link number (-1 outside links)} and
     * returns the link targets by link number ("" for unused numbers).
     */
    static String[] parse(String text, Vector pieces) {
        Vector targets = new Vector();
        int from = 0;
        int start;
        while ((start = text.indexOf(START, from)) >= 0) {
            int end = text.indexOf(END, start);
            if (end < 0) {
                break;
            }
            pieces.addElement(new Object[] {text.substring(from, start), new Integer(-1)});
            int index = Integer.parseInt(text.substring(start + 1, start + 5));
            String target = text.substring(start + 5, end);
            int label = target.indexOf(LABEL);
            pieces.addElement(new Object[] {label < 0 ? target : target.substring(label + 1), new Integer(index)});
            while (targets.size() <= index) {
                targets.addElement("");
            }
            targets.setElementAt(label < 0 ? target : target.substring(0, label), index);
            from = end + 1;
        }
        pieces.addElement(new Object[] {text.substring(from), new Integer(-1)});
        String[] lines = new String[targets.size()];
        targets.copyInto(lines);
        return lines;
    }

    /** The {key, name} pairs of a choice link's target, null if it is not one. */
    static String[][] choices(String target) {
        if (target == null || target.length() == 0 || target.charAt(0) != CHOICE) {
            return null;
        }
        Vector pairs = new Vector();
        int from = 1;
        while (from <= target.length()) {
            int next = target.indexOf(CHOICE, from);
            String pair = target.substring(from, next < 0 ? target.length() : next);
            int name = pair.indexOf(NAME);
            pairs.addElement(new String[] {pair.substring(0, name), pair.substring(name + 1)});
            from = next < 0 ? target.length() + 1 : next + 1;
        }
        String[][] result = new String[pairs.size()][];
        pairs.copyInto(result);
        return result;
    }
}
