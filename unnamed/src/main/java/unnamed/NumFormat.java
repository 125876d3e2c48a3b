package unnamed;

/**
 * Number formatting.
 */
public final class NumFormat {
    /** The number padded with zeros to the pattern's length ("000": 7 -> "007"). */
    public static String format(int number, String pattern) {
        StringBuffer text = new StringBuffer(Integer.toString(number));
        // Only the pattern's length counts, and a longer number is kept whole ("00": 123 ->
        // "123").
        while (text.length() < pattern.length()) {
            text.insert(0, '0');
        }
        return text.toString();
    }
}
