package unnamed;

import java.util.Vector;

/**
 * The links of a post (LinkText markup).
 */
public class StringSplitter {
    /** The link targets of the post, by link number. */
    public String[] split(String post) {
        return LinkText.parse(post, new Vector());
    }

    /**
     * Appends the post with its link numbers moved up by first (to join posts in one text);
     * returns the number after the highest one appended.
     */
    public int append(StringBuffer buffer, String post, int first) {
        int next = first;
        int from = 0;
        int start;
        while ((start = post.indexOf(LinkText.START, from)) >= 0) {
            // Assumes four digits right after LinkText.START. With first 3, link 0012 is written
            // as 0015 and next becomes at least 16.
            int index = first + Integer.parseInt(post.substring(start + 1, start + 5));
            buffer.append(post.substring(from, start + 1)).append(NumFormat.format(index, "0000"));
            next = Math.max(next, index + 1);
            // Skips the four digits just rewritten.
            from = start + 5;
        }
        buffer.append(post.substring(from));
        return next;
    }
}
