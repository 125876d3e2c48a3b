package unnamed;

/**
 * The links of a post. Minimal for now.
 */
public class StringSplitter {
    /** The link targets of the post. */
    public String[] split(String post) {
        return new String[0];
    }

    /** Appends the post with its links renumbered from first; returns the next number. */
    public int append(StringBuffer buffer, String post, int first) {
        buffer.append(post);
        return first;
    }
}
