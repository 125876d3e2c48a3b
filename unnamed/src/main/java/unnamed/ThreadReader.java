/*
 * Shows one thread's posts one at a time: it steps between them, hides posts that match filter
 * words, and saves, deletes or reloads the thread. A post's number is thread.offset plus its index
 * in posts, and thread.cursor is the index of the post on screen. init and onLoaded take new
 * posts, recount replies and IDs, and move the window; formatPost then renders a post with those
 * counts inserted. Lists built from the posts (anchored posts, reply trees, ID matches, search
 * hits) open in a separate TextScreen. The mode field must be set before showMenu, because
 * onMenuSelected uses it to read the chosen item.
 */
package unnamed;

import com.nttdocomo.net.URLEncoder;
import com.nttdocomo.ui.Dialog;
import com.nttdocomo.ui.Display;

import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import w2ch.app.W2Ch;

/**
 * Screen that shows the posts of one thread, one post at a time.
 */
public final class ThreadReader extends AppCanvas {

    /**
     * The reader's own ThreadItem, filled by copyFrom in init; offset is the post number of
     * posts[0], cursor the index of the shown post.
     */
    private ThreadItem thread = null;
    /**
     * Raw text of each loaded post; index 0 holds post number thread.offset.
     */
    private String[] posts = null;
    /** Split fields of each post, filled on demand. */
    private String[][] postFields = null;
    /**
     * Raw thread bytes as loaded; stored with the bookmark on save, and together with posts and
     * thread it makes confirmClose ask about saving.
     */
    private byte[] threadData = null;
    /**
     * Which menu is open: 0 main, 1 link service menu, 2 reply menu, 3 save-on-close menu, 4 read
     * menu.
     */
    private int mode = 0;
    /**
     * The link line picked in onSelect, kept for the mode 1 menu choices.
     */
    private String pendingUrl = null;
    /**
     * Four word lists checked by isFiltered: 0 against the name, 1 against the date line, 2
     * against the mail field, 3 against the body.
     */
    private Vector[] filterWords = new Vector[4];
    /**
     * Set when the mail word list held "age"; then every post whose mail field does not start with
     * "sage" is hidden.
     */
    private boolean ageFilterOn = false;
    /**
     * Set before opening the copy input so that its commit is not read as a post number in
     * processIMEEvent.
     */
    private boolean ignoreIme = false;
    /**
     * Earlier cursor indices for going back with the first line; pushHistory keeps at most ten.
     */
    private Stack history = new Stack();
    /**
     * Maps each ID string to an Integer count of the loaded posts carrying it.
     */
    private Hashtable idCounts = null;
    /**
     * Folder that was current when the reader was built; getBookmarks compares it with the app's
     * folder.
     */
    private String folder = null;
    /**
     * False after saving, true after deleting the bookmark; other code reads it through isDirty.
     */
    private boolean dirty = false;
    /**
     * Reply counts indexed by post number minus one, so 1001 slots cover posts 1 to 1001.
     */
    private int[] refCounts = null;

    /**
     * Choices offered for a link line that is neither an anchor nor a thread URL; mode 1 of
     * onMenuSelected maps items 1 to 4.
     */
    private String[] serviceMenu = {
        "1:W2CH\u5185\u8535\uff8c\uff9e\uff97\uff73\uff7b\uff9e",
        "2:i-mode\uff8c\uff9e\uff97\uff73\uff7b\uff9e",
        "3:i-mode\uff8c\uff9e\uff97\uff73\uff7b\uff9e(\u623b\u308b)",
        "4:2ch\u4e92\u63dbBBS"
    };

    /**
     * Host part of the last URL given to parseUrl, or null when it has no "//" or no slash after
     * it.
     */
    private String host = null;

    /**
     * Board path between the host and "/dat", or null when the URL has no "/dat".
     */
    private String boardName = null;

    /**
     * Name of the dat file up to its first dot, or null when there is none.
     */
    private String threadKey = null;

    /**
     * Reply choices: items 1 and 3 quote the shown post's number, and items 1 and 2 use a
     * different server page from items 3 and 4.
     */
    private String[] replyMenu = {
        "1:\u8fd4\u4e8b\u3092\u66f8\u304f",
        "2:\u65b0\u898f\u306b\u66f8\u304f",
        "3:\u8fd4\u4e8b\u3092\u66f8\u304f(\u304a\u4e45)",
        "4:\u65b0\u898f\u306b\u66f8\u304f(\u304a\u4e45)"
    };

    /**
     * Choices offered on close; the fourth, saving to the scratchpad, is shown only when the
     * device and the app both support it.
     */
    private static final String[] saveMenu = {
        "1:\u4fdd\u5b58\u3059\u308b",
        "2:\u4fdd\u5b58\u3057\u306a\u3044",
        "3:\u524a\u9664",
        "4:SP\u306b\u4fdd\u5b58\u3059\u308b"
    };

    /**
     * Main menu, returned by getMenuItems; the digit, star and pound items are served by
     * onCommand.
     */
    private static final String[] mainMenu = {
        "\ue70c:MENU2",
        "1:\u5148\u982d",
        "2:\u30a2\u30f3\u30ab\u30fc\u3092\u8868\u793a",
        "3:ID\u62bd\u51fa",
        "4:\u691c\u7d22",
        "5:\u65b0\u7740\u53d7\u4fe1",
        "6:\u30ec\u30b9\u3042\u307c\u30fc\u3093",
        "7:\u753b\u9762\u5207\u66ff",
        "8:AA\u30e2\u30fc\u30c9",
        "9:\u6700\u5f8c",
        "0:\u66f8\u8fbc",
        "*:\u60c5\u5831\u8868\u793a",
        "#:\u30ec\u30b9\u756a\u53f7\u6307\u5b9a"
    };

    /**
     * Read menu shown in mode 4; onMenuSelected handles items 1 to 7.
     */
    private static final String[] readMenu = {
        "1:\u304a\u3059\u3059\u30812ch",
        "2:\u53c2\u7167\uff82\uff98\uff70\u8868\u793a",
        "3:\u6b21\uff7d\uff9a\u691c\u7d22",
        "4:\u95a2\u9023\uff77\uff70\uff9c\uff70\uff84\uff9e",
        "5:\uff80\uff9e\uff73\uff9d\uff9b\uff70\uff84\uff9e\u8a2d\u5b9a",
        "6:\u3042\u307c\u30fc\u3093\u8a2d\u5b9a",
        "7:\u4e00\u6c17\u8aad\u307f"
    };

    /**
     * Lets the parent screen learn whether the close menu deleted the bookmark.
     */
    public final boolean isDirty() {
        return dirty;
    }

    /**
     * Returns the thread bookmarks of the reader's folder.
     */
    private Record getBookmarks() {
        // The app's bookmark store serves only its current folder; a reader opened in another
        // folder gets a fresh Record aimed at that folder.
        W2Ch app = W2Ch.getInstance();
        if (folder.equals(app.getFolder())) {
            return app.getThreadBookmarks();
        }
        // Writes then go to the folder the thread was opened from, even after the user has
        // switched folders.
        Record store = new Record();
        store.setFolder(folder);
        return store;
    }

    /**
     * Caps the history at ten entries by dropping the oldest one, for example the eleventh push
     * removes element 0 first.
     */
    private void pushHistory(int index) {
        if (history.size() >= 10) {
            history.removeElementAt(0);
        }
        history.push(new Integer(index));
    }

    /**
     * Splits on ASCII space and ideographic space; runs of spaces yield no empty words, so "a  b"
     * gives [a, b] and empty text gives an empty vector.
     */
    private static Vector splitWords(String text) {
        Vector words = new Vector();
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == ' ' || ch == '\u3000') {
                if (b.length() != 0) {
                    words.addElement(b.toString());
                    b = new StringBuffer();
                }
            } else {
                b.append(ch);
            }
        }
        // Flushes the last word, which has no trailing separator.
        if (b.length() != 0) {
            words.addElement(b.toString());
        }
        return words;
    }

    /**
     * Keeps the same post number on screen when the new window still holds it; otherwise it goes
     * to the first post.
     */
    private void updateWindow(int newOffset) {
        // Example: offset 1 and cursor 49 show post 50; a new offset of 21 with 100 posts spans 21
        // to 120, so the cursor becomes 29.
        int lastNumber = newOffset + posts.length - 1;
        // This uses the old offset, so it must be read before thread.offset is overwritten below.
        int currentNum = thread.offset + thread.cursor;
        if (newOffset <= currentNum && currentNum <= lastNumber) {
            // keep the cursor on the same post
            thread.cursor = currentNum - newOffset;
        } else {
            thread.cursor = 0;
        }
        thread.offset = newOffset;
    }

    /**
     * Builds the filter word lists from the global and the thread's own settings.
     */
    private void loadFilters() {
        // Global and per-thread lists are joined with a space so that the last global word and the
        // first local word stay apart.
        String[] global = getApp().aboneLists();
        String[] local = thread.aboneLists;
        filterWords[0] = splitWords(global[0] + " " + local[0]);
        filterWords[1] = splitWords(global[1] + " " + local[1]);
        filterWords[2] = splitWords(global[2] + " " + local[2]);
        filterWords[3] = splitWords(global[3] + " " + local[3]);
        // Only the first "age" word, compared without case, is taken out of the mail list and
        // turned into the age filter; the return ends the scan there.
        ageFilterOn = false;
        for (int i = 0; i < filterWords[2].size(); i++) {
            String word = (String) filterWords[2].elementAt(i);
            if ("age".equals(word.toLowerCase())) {
                ageFilterOn = true;
                filterWords[2].removeElement(word);
                return;
            }
        }
    }

    /**
     * Leaves thread and posts null; onLoaded sees the null thread and calls init once data
     * arrives.
     */
    public ThreadReader(AppCanvas parent) {
        super(parent);
        folder = getApp().getFolder();
    }

    /**
     * Builds the reader with its posts ready and shows the post at the item's cursor at once.
     */
    public ThreadReader(AppCanvas parent, ThreadItem info, String[] posts, byte[] data) {
        super(parent);
        folder = getApp().getFolder();
        init(info, posts, data);
    }

    /**
     * Finds an open reader showing the same thread.
     */
    public static ThreadReader findReader(ThreadItem info) {
        // Returns the first open reader whose thread URL equals the item's URL, or null when there
        // is none.
        Vector screens = getScreens();
        for (int i = 0; i < screens.size(); i++) {
            AppCanvas screen = (AppCanvas) screens.elementAt(i);
            if (screen instanceof ThreadReader) {
                ThreadReader reader = (ThreadReader) screen;
                if (info.url.equals(reader.thread.url)) {
                    return reader;
                }
            }
        }
        return null;
    }

    public final String getTitle() {
        return "\u3010\u30b9\u30ec\u5185\u5bb9\u3011" + thread.title;
    }

    public final ThreadItem getThread() {
        return thread;
    }

    /**
     * Order matters: posts must be set before countIdRefs and updateWindow read them, and filters
     * must be loaded before formatPost checks isHidden.
     */
    private void init(ThreadItem info, String[] posts, byte[] data) {
        getViewState().wrap = true;
        this.thread = new ThreadItem();
        this.thread.copyFrom(info);
        this.posts = posts;
        countIdRefs();
        // New posts make any cached field splits stale, so the cache is dropped and getFields
        // rebuilds it lazily.
        postFields = null;
        this.threadData = data;
        updateWindow(W2Ch.firstNumber(this.posts));
        loadFilters();
        resetSoftLabels();
        // A cursor carried over from the item may lie outside the new posts, so it falls back to
        // the first post.
        if (thread.cursor < 0 || thread.cursor >= posts.length) {
            thread.cursor = 0;
        }
        showText(formatPost(thread.cursor, true));
    }

    /**
     * Returns the text after "ID:" up to the first control character, for example "ID:abc\002x"
     * gives "abc", or null without "ID:".
     */
    private static String extractId(String post) {
        String id = null;
        int start = post.indexOf("ID:");
        if (start >= 0) {
            int end;
            // the ID ends at the first control character
            for (end = start; end < post.length() && post.charAt(end) >= ' '; end++) {
            }
            id = post.substring(start + 3, end);
        }
        return id;
    }

    /**
     * Counts the replies to each post and the posts of each ID.
     */
    private void countIdRefs() {
        // Counts only anchors that point backwards (the target index is below the replying post's
        // index), so a post cannot raise its own or a later post's count.
        StringSplitter splitter = new StringSplitter();
        // A fresh array on each call, so counts from an earlier load never add up.
        refCounts = new int[1001];
        for (int i = 0; i < refCounts.length; i++) {
            refCounts[i] = 0;
        }
        idCounts = new Hashtable();
        // Number of posts[0], used to turn anchor numbers into indices.
        int first = W2Ch.firstNumber(posts);
        for (int i = 0; i < posts.length; i++) {
            String[] fields = splitter.split(posts[i]);
            for (int j = 0; j < fields.length; j++) {
                // Anchor fields come in three forms: ">>a-b" for a range, ">>a-" for a single
                // post, and ">>a".
                if (fields[j].indexOf(">>") == 0) {
                    try {
                        int dash = fields[j].indexOf('-');
                        if (dash > 2) {
                            // Example with first = 1: post index 5 holding ">>2-4" raises the
                            // counts of posts 2, 3 and 4.
                            if (dash < fields[j].length() - 1) {
                                int a
                                    = Integer.parseInt(fields[j].substring(2, dash));
                                int b
                                    = Integer.parseInt(fields[j].substring(dash + 1));
                                for (int k = a; k <= b && k <= refCounts.length; k++) {
                                    if (k - first < i) {
                                        refCounts[k - 1] ++;
                                    }
                                }
                            } else {
                                int index = Integer.parseInt(fields[j].substring(2, dash));
                                if (index - first < i) {
                                    refCounts[index - 1] ++;
                                }
                            }
                        } else {
                            int index = Integer.parseInt(fields[j].substring(2));
                            if (index - first < i) {
                                refCounts[index - 1] ++;
                            }
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            }
            String id = extractId(posts[i]);
            // Empty IDs and IDs containing "???" are not counted, so those posts get no ID count.
            if (id != null && id.length() > 0 && id.indexOf("???") < 0) {
                Integer n = (Integer) idCounts.get(id);
                if (n == null) {
                    n = new Integer(1);
                    idCounts.put(id, n);
                } else {
                    idCounts.put(id, new Integer(n.intValue() + 1));
                }
            }
        }
    }

    /**
     * Selects the first link in the new text before the base class lays it out.
     */
    public final void showText(String text) {
        getViewState().selected = LinkText.firstLink(text);
        super.showText(text);
    }

    /**
     * Appends a post with counts inserted; a post without '/' appends nothing at all.
     */
    private void appendPost(StringBuffer lines, String post, int number) {
        String id = extractId(post);
        Integer n = null;
        if (id != null) {
            n = (Integer) idCounts.get(id);
        }

        // The total shown after the slash is resCount, or the last loaded post number when no
        // count is known yet, for example "x/y" with resCount 345 becomes "x/345y".
        int a = post.indexOf('/');
        if (a >= 0) {
            // insert the last post number after the slash
            lines.append(post.substring(0, a + 1));
            int max = thread.resCount;
            if (max <= 0) {
                max = thread.offset + posts.length - 1;
            }
            lines.append(Integer.toString(max));
            lines.append(post.substring(a + 1));
            // Posts numbered past the slots get no reply count.
            if (number - 1 < refCounts.length
                && refCounts[number - 1] > 0) {
                // Reference count
                int colon = lines.toString().indexOf(':');
                // The reply count goes in as a link just before the first colon; its link index is
                // the post's field count.
                if (colon >= 0) {
                    StringSplitter splitter = new StringSplitter();
                    String[] fields = splitter.split(post);
                    StringBuffer b = new StringBuffer();
                    LinkText.appendLink(fields.length, "(" + refCounts[number - 1] + ")", b);
                    lines.insert(colon, b.toString());
                }
            }
            // The ID count is shown only when the ID occurs in more than one post.
            if (n != null && n.intValue() > 1) {
                // ID count
                String text = lines.toString();
                int idIndex = text.indexOf("ID:");
                if (idIndex >= 0) {
                    // end marker of the ID
                    int end = text.indexOf('\002', idIndex + 1);
                    if (end >= 0) {
                        lines.insert(end + 1, "(" + n.intValue() + ")");
                    }
                }
            }
        }
    }

    /**
     * With withNumber, hidden posts show as a back link, "number/last:" and a fixed label instead
     * of their text; without it the full post is shown even when hidden.
     */
    private String formatPost(int index, boolean withNumber) {
        String post = posts[index];
        StringBuffer lines = new StringBuffer();
        if (withNumber) {
            if (isHidden(index)) {
                // abone
                LinkText.appendLink(0, "\u623b", lines);
                lines.append(Integer.toString(thread.offset + index)
                             + "/" + Integer.toString(thread.offset
                                                    + posts.length - 1) + ":");
                lines.append("\u3042\u307c\u30fc\u3093");
            } else {
                appendPost(lines, post, thread.offset + index);
            }
        } else {
            appendPost(lines, post, thread.offset + index);
        }
        return lines.toString();
    }

    /**
     * Plain substring match of each listed word; an empty list never matches.
     */
    private static boolean containsAny(String word, Vector list) {
        boolean matches = false;
        for (int j = 0; j < list.size(); j++) {
            if (word.indexOf((String) list.elementAt(j)) >= 0) {
                matches = true;
                break;
            }
        }
        return matches;
    }

    /**
     * Splits a post into name, mail, date line and body.
     */
    private static String[] parseRecord(String post) {
        // From the first missing delimiter onward the fields stay null.
        String[] f = new String[4];
        int colon = post.indexOf(':');
        if (colon < 0) {
            return f;
        }
        int a = post.indexOf('[');
        if (a < 0) {
            return f;
        }
        f[0] = post.substring(colon + 1, a);
        int b = post.indexOf(']', a + 1);
        if (b < 0) {
            return f;
        }
        f[1] = post.substring(a + 1, b);
        // The date line starts two characters after ']', skipping the bracket and the character
        // that follows it.
        int c = post.indexOf('\n', b + 2);
        if (c < 0) {
            return f;
        }
        f[2] = post.substring(b + 2, c);
        f[3] = post.substring(c + 1);
        return f;
    }

    /**
     * @return true if the post matches one of the filters.
     */
    private boolean isFiltered(int index) {
        boolean hide = false;
        do {
            if (index < 0 || index >= posts.length) {
                break;
            }
            String[] fields = parseRecord(posts[index]);
            // Checks run in order name, mail, date line, body, then the age rule.
            if (containsAny(fields[0], filterWords[0])) {
                hide = true;
                break;
            }
            if (containsAny(fields[1], filterWords[2])) {
                hide = true;
                break;
            }
            if (containsAny(fields[2], filterWords[1])) {
                hide = true;
                break;
            }
            if (containsAny(fields[3], filterWords[3])) {
                hide = true;
                break;
            }
            if (ageFilterOn) {
                // With the age filter on, a mail field starting with "sage" keeps the post; any
                // other, empty included, hides it.
                if (fields[1].indexOf("sage") == 0) {
                } else {
                    hide = true;
                    break;
                }
            }
        } while (false);
        return hide;
    }

    /**
     * Fetches changes from the current post count, without moving the cursor afterwards.
     */
    public final void refreshThread() {
        loadThread(thread, thread.count(), true, false);
    }

    /**
     * @return the ID of the shown post.
     */
    public final String getPostId() {
        String id = "";
        String[] lines = getViewState().lines;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            if (line.indexOf("ID:") == 0) {
                id = line.substring("ID:".length());
                break;
            }
        }
        return id;
    }

    /**
     * Lists the posts whose date line contains the pattern.
     */
    private String buildPostsMatching(String pattern) {
        StringSplitter splitter = new StringSplitter();
        if (pattern != null) {
            StringBuffer t = new StringBuffer();
            int wid = 0;
            if (pattern.length() != 0 && pattern.indexOf("???") != 0) {
                for (int i = 0; i < posts.length; i++) {
                    String post = posts[i];
                    // The text searched runs from the first newline up to the second, the date
                    // line in parseRecord's layout, so names and bodies are not searched.
                    int from = post.indexOf('\n');
                    int to = post.indexOf('\n', from + 1);
                    if (from >= 0 && to >= 0) {
                        String dateLine = post.substring(from, to);
                        if (dateLine.indexOf(pattern) >= 0) {
                            wid = splitter.append(t, formatPost(i, true), wid);
                            t.append('\n');
                        }
                    }
                }
            }
            return t.toString();
        }
        return "\n";
    }

    /**
     * Collects the anchors of the shown post.
     */
    private Vector collectRefTargets() {
        Vector refs = new Vector();
        for (int k = 0; k < getViewState().lines.length; k++) {
            String line = getViewState().lines[k];
            if (line.indexOf(">>") == 0) {
                refs.addElement(line.substring(2));
            }
        }
        return refs;
    }

    /**
     * Lists the posts the shown post refers to.
     */
    private String buildRefPosts() {
        StringBuffer t = new StringBuffer();
        int wid = 0;
        StringSplitter splitter = new StringSplitter();
        Vector refs = collectRefTargets();
        // Keys are index strings; the values are ignored and only mark a post as added.
        Hashtable incs = new Hashtable();
        for (int i = 0; i < refs.size(); i++) {
            String ref = (String) refs.elementAt(i);
            int dash = ref.indexOf('-');
            if (dash < 0) {
                // A single number that fails to parse leaves -1 and is skipped.
                int index = -1;
                try {
                    // Single
                    index = Integer.parseInt(ref) - thread.offset;
                } catch (Exception e) {
                }
                if (index >= 0 && index < posts.length) {
                    String key = Integer.toString(index);
                    if (incs.get(key) == null) {
                        incs.put(key, "");
                        wid = splitter.append(t, formatPost(index, true), wid);
                        t.append('\n');
                    }
                }
            } else {
                // Example with offset 1: ">>3-5" covers indices 2 to 4, and ">>3-" only index 2;
                // if the first number fails, b stays -1 and the loop does not run.
                int a = 0;
                int b = -1;
                try {
                    a = Integer.parseInt(ref.substring(0, dash)) - thread.offset;
                    b = a;
                    if (ref.substring(dash + 1).length() != 0) {
                        b = Integer.parseInt(ref.substring(dash + 1)) - thread.offset;
                    }
                } catch (Exception e) {
                }
                for (int j = a; j <= b && j < posts.length; j++) {
                    if (j >= 0 && j < posts.length) {
                        String key = Integer.toString(j);
                        if (incs.get(key) == null) {
                            incs.put(key, "");
                            wid = splitter.append(t, formatPost(j, true), wid);
                            t.append('\n');
                        }
                    }
                }
            }
        }
        return t.toString();
    }

    /**
     * Caches the split fields of each post; the cache is sized to the current posts and cleared
     * whenever posts change.
     */
    private String[] getFields(int index) {
        if (postFields == null) {
            postFields = new String[posts.length][];
        }
        StringSplitter splitter = new StringSplitter();
        String[] fields = postFields[index];
        if (fields == null) {
            fields = splitter.split(posts[index]);
            postFields[index] = fields;
        }
        return fields;
    }

    /**
     * Appends every later post that replies to the given one, recursively.
     */
    private int appendRefTree(StringBuffer t, int index, Hashtable touched,
                              int wid) {
        StringSplitter splitter = new StringSplitter();
        // The target is a post number, not an index, because anchors name numbers.
        final int target = thread.offset + index;
        for (int i = index + 1; i < posts.length; i++) {
            String key = Integer.toString(i);
            String[] fields = getFields(i);
            for (int j = 0; j < fields.length; j++) {
                boolean ref = false;
                if (fields[j].indexOf(">>") == 0) {
                    try {
                        int dash = fields[j].indexOf('-');
                        if (dash > 2) {
                            if (dash < fields[j].length() - 1) {
                                int a
                                    = Integer.parseInt(fields[j].substring(2, dash));
                                int b
                                    = Integer.parseInt(fields[j].substring(dash + 1));
                                if (a <= target && target <= b) {
                                    ref = true;
                                }
                            } else {
                                int number = Integer.parseInt(fields[j].substring(2, dash));
                                if (target == number) {
                                    ref = true;
                                }
                            }
                        } else {
                            int number = Integer.parseInt(fields[j].substring(2));
                            if (target == number) {
                                ref = true;
                            }
                        }
                    } catch (Throwable e) {
                    }
                }
                if (ref) {
                    // The shared touched table stops a post from being printed twice, for example
                    // when it answers two posts in the same tree.
                    if (touched.get(key) == null) {
                        touched.put(key, "dummy");
                        wid = splitter.append(t, formatPost(i, true), wid);
                        t.append('\n');
                        wid = appendRefTree(t, i, touched, wid);
                    }
                }
            }
        }
        return wid;
    }

    /**
     * Lists the replies to the shown post and their replies; the shown post itself is not
     * included.
     */
    private String buildRefTree() {
        Hashtable touched = new Hashtable();
        StringBuffer t = new StringBuffer();
        appendRefTree(t, thread.cursor, touched, 0);
        return t.toString();
    }

    /**
     * The screen is made current before text is set, then onShow lays it out.
     */
    private void openTextScreen(String text) {
        TextScreen sc = new TextScreen(this, true);
        DisplayManager.setCurrent(sc);
        sc.showText(text);
        sc.onShow();
    }

    /**
     * Replaces everything from the last '(' with "(resCount)", for example "Foo(120)" with
     * resCount 345 gives "Foo(345)"; a title with no '(' or with '(' first is unchanged.
     */
    public static String formatTitle(ThreadItem info) {
        String title = info.title;
        int left = title.lastIndexOf('(');
        if (left > 0) {
            title = title.substring(0, left)
                         + "(" + info.resCount + ")";
        }
        return title;
    }

    /**
     * Refreshes the title's count before storing the bookmark and the raw data.
     */
    public final void saveThread() {
        thread.title = formatTitle(thread);
        getBookmarks().save(folder, thread, threadData);
    }

    /**
     * Shows a status message, saves, flushes the app and redraws.
     */
    public final void saveWithNotice() {
        W2Ch.setStatus("\u30b9\u30ec\u60c5\u5831\u4fdd\u5b58\u4e2d");
        saveThread();
        getApp().flush();
        refresh();
    }

    /**
     * Saves first when asked, then hands the URL to the app.
     */
    private void forwardReturn(boolean save, String url) {
        if (save) {
            saveWithNotice();
        }
        getApp().openUrl(url, false);
        refresh();
    }

    /**
     * With withReturn, the thread is saved and the browser opens a server page that gets the
     * encoded target and the session parameter.
     */
    private void openLink(String url, boolean withReturn) {
        if (withReturn) {
            String target = W2Ch.getServerUrl()
                + "return.jsp?u=" + URLEncoder.encode(url)
                + "&jam=" + W2Ch.sessionParam();
            saveWithNotice();
            getApp().openInBrowser(target);
            refresh();
        } else {
            // A true result from the app means it handled the URL itself.
            if (getApp().openUrl(url, true)) {
                return;
            }
            if (withReturn) {
                forwardReturn(true, url);
            } else {
                // In any other case a NavigateTask fetches the page.
                startTask(new NavigateTask(this, url));
            }
        }
    }

    /**
     * Joins the rows of the view, one per line, dropping one leading space from each.
     */
    private StringBuffer getSelectedText() {
        Vector v = getViewState().getRows(0);
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < v.size(); i++) {
            String line = (String) v.elementAt(i);
            if (line.length() > 0 && line.charAt(0) == ' ') {
                line = line.substring(1);
            }
            text.append(line);
            text.append('\n');
        }
        return text;
    }

    /**
     * Jumps to the post an anchor line points at.
     */
    public final void jumpToReference(String anchor) {
        try {
            String word = anchor.substring(2);
            int dash = word.indexOf('-');
            if (dash >= 0) {
                // Use leftside
                word = word.substring(0, dash);
            }
            // Example: offset 1 and ">>7-9" give index 6.
            int index = Integer.parseInt(word) - thread.offset;
            if (index >= 0 && index < posts.length) {
                pushHistory(thread.cursor);
                thread.cursor = index;
                getViewState().scrollTop = 0;
                showText(formatPost(thread.cursor, true));
                paint(getGraphics());
            }
        } catch (Exception err) {
        }
    }

    /**
     * The line starts with "ID:"; the ID after it is matched against each post's date line.
     */
    public final void showPostsById(String term) {
        String pattern = term.substring("ID:".length());
        openTextScreen(buildPostsMatching(pattern));
    }

    /**
     * Text that parseSpec cannot read still opens, as the URL with an empty first field and a
     * fixed category label.
     */
    private void openSelection(String url) {
        String[] fields = parseSpec(url);
        if (fields == null) {
            fields = new String[3];
            fields[0] = "";
            fields[1] = url;
            fields[2] = "\u305d\u306e\u4ed6";
        }
        openBoard(this, fields[2], fields, "");
    }

    /**
     * Rebuilds the list items from the current view rows and redraws.
     */
    private void updateList() {
        Vector v = getViewState().getRows(0);
        clearList();
        // The old list is released before the new item array is allocated.
        System.gc();
        Object[][] items = new Object[v.size()][];
        for (int i = 0; i < v.size(); i++) {
            items[i] = makeItem((String) v.elementAt(i));
        }
        setListItems(items);
        paint(getGraphics());
    }

    /**
     * Example: host h, board b and file 123.dat under "/dat/" give host "h", board "b" and key
     * "123".
     */
    private void parseUrl(String url) {
        // Cleared first so that a partial URL leaves no values from an earlier call.
        host = null;
        boardName = null;
        threadKey = null;
        int h = url.indexOf("//");
        if (h < 0) {
            return;
        }
        int s = url.indexOf('/', h + 2);
        if (s < 0) {
            return;
        }
        host = url.substring(h + 2, s);
        int d = url.indexOf("/dat", s + 1);
        if (d < 0) {
            return;
        }
        // extract board
        boardName = url.substring(s + 1, d);
        // thread
        int dot = url.indexOf('.', d + 4);
        if (dot < 0) {
            return;
        }
        threadKey = url.substring(d + "/dat/".length(), dot);
    }

    /**
     * Two host families get their own read-page path layouts; every other host gets the default
     * read.cgi form ending in a slash.
     */
    private String buildUrl(String url) {
        parseUrl(url);
        String path = null;
        if (host.indexOf("machi.to") >= 0) {
            path = "http://" + host + "/bbs/read.pl?BBS="
                 + boardName + "&KEY=" + threadKey + "";
        } else if (host.indexOf("livedoor.jp") >= 0) {
            path = "http://" + host + "/bbs/read.cgi/"
                 + boardName + "/" + threadKey;
        } else {
            path = "http://" + host + "/test/read.cgi/"
                 + boardName + "/" + threadKey + "/";
        }
        return path;
    }

    /**
     * Reloads the word lists after a settings change and redraws the current post from the top.
     */
    public final void applyFilters() {
        loadFilters();
        getViewState().scrollTop = 0;
        showText(formatPost(thread.cursor, true));
        if (getAaList() != null) {
            updateList();
        }
        paint(getGraphics());
    }

    /**
     * The list is rebuilt before showing so that it matches the current post.
     */
    public final void onShow() {
        if (getAaList() != null) {
            updateList();
        }
        super.onShow();
    }

    /**
     * Searches the next or previous post containing the word, or lists all of them.
     */
    public final void search(String word, boolean forward, boolean all) {
        getApp().setSearchWord(word);
        getApp().setSearchForward(forward);
        // A single-step search compares without case, starting next to the cursor; hidden posts
        // are not skipped, and nothing changes when there is no match.
        if (!all) {
            int found = -1;
            String lower = word.toLowerCase();
            if (forward) {
                for (int i = thread.cursor + 1; i < posts.length; i++) {
                    if (posts[i].toLowerCase().indexOf(lower) >= 0) {
                        found = i;
                        break;
                    }
                }
            } else {
                for (int i = thread.cursor - 1; i >= 0; i--) {
                    if (posts[i].toLowerCase().indexOf(lower) >= 0) {
                        found = i;
                        break;
                    }
                }
            }
            if (found >= 0) {
                pushHistory(thread.cursor);
                thread.cursor = found;
                getViewState().scrollTop = 0;
                showText(formatPost(thread.cursor, true));
                getViewState().reset();
                if (getAaList() != null) {
                    updateList();
                }
                paint(getGraphics());
            }
            return;
        }
        // The second soft key is relabelled while the list search runs and restored afterwards.
        setSoftLabel(SOFT_KEY_2, "\u4e2d\u65ad");
        String lower = word.toLowerCase();
        Hashtable touched = new Hashtable();
        StringBuffer text = new StringBuffer();
        StringSplitter splitter = new StringSplitter();
        int hits = 0;
        int wid = 0;
        // holding the second soft key stops the search
        for (int i = 0; i < posts.length && (getKeypadState() & 0x400000) == 0; i++) {
            // Posts already printed inside an earlier hit's reply tree are skipped, so each post
            // appears once and the hit count covers only new hits.
            if (posts[i].toLowerCase().indexOf(lower) >= 0 && touched.get(Integer.toString(i)) == null) {
                hits++;
                showStatus(new String[] {hits + "\u4ef6Hit"});
                // The hit goes in first with a newline, and the width it returns carries on into
                // its reply tree.
                wid = appendRefTree(text, i, touched, splitter.append(text, formatPost(i, true) + "\n", wid));
                refresh();
            }
        }
        resetSoftLabels();
        openTextScreen(text.toString());
    }

    /**
     * A post is hidden when it is filtered or replies to a filtered post.
     */
    private boolean isHidden(int index) {
        boolean hidden = isFiltered(index);
        if (!hidden) {
            String post = posts[index];
            StringSplitter splitter = new StringSplitter();
            String[] fields = splitter.split(post);
            for (int i = 0; i < fields.length; i++) {
                String field = fields[i];
                if (field.indexOf(">>") == 0) {
                    try {
                        // This checks isFiltered, not isHidden, so hiding reaches one level: a
                        // reply to a post hidden only for its own anchor stays visible.
                        if (isFiltered(Integer.parseInt(field.substring(2)) - thread.offset)) {
                            return true;
                        }
                    } catch (Throwable e) {
                    }
                }
            }
        }
        return hidden;
    }

    /**
     * Returns the index of the next visible post after index, or posts.length when there is none.
     */
    private int nextVisible(int index) {
        int next = -1;
        for (int i = index + 1; i < posts.length; i++) {
            if (!isHidden(i)) {
                next = i;
                break;
            }
        }
        // Callers read posts.length as having run past the last post.
        if (next == -1) {
            next = posts.length;
        }
        return next;
    }

    /**
     * In list mode, up moves the popup selection when a popup is open and otherwise scrolls the
     * list by one line height.
     */
    protected final void keyUp(boolean held) {
        if (getAaList() == null) {
            super.keyUp(held);
            return;
        }
        ViewState popup = getPopup();
        if (popup != null) {
            popup.selectPrevious();
        } else {
            int step = AppCanvas.lineHeight();
            getAaList().lineUp(step);
        }
        paint(getGraphics());
    }

    /**
     * The same as keyUp, moving down.
     */
    protected final void keyDown(boolean held) {
        if (getAaList() == null) {
            super.keyDown(held);
            return;
        }
        ViewState popup = getPopup();
        if (popup != null) {
            popup.selectNext();
        } else {
            int step = AppCanvas.lineHeight();
            getAaList().lineDown(step);
        }
        paint(getGraphics());
    }

    /**
     * Moves to the next visible post and records the old one in the history.
     */
    private void nextPost(boolean held) {
        int previous = thread.cursor;
        thread.cursor = nextVisible(thread.cursor);
        // Past the end the cursor stays on the last post; only a key press that is not held
        // fetches new posts.
        if (thread.cursor >= posts.length) {
            thread.cursor = posts.length - 1;
            if (!held) {
                // past the last post: fetch new posts
                loadThread(thread, thread.count(), true, true);
                return;
            }
        } else {
            if (previous != thread.cursor) {
                pushHistory(previous);
            }
            // Stepping shows the full post even when it matches a filter.
            getViewState().scrollTop = 0;
            showText(formatPost(thread.cursor, false));
        }
    }

    /**
     * In list mode the list first scrolls right by two line heights; only when it cannot scroll
     * does the reader step, as a held press so that stepping never triggers a fetch.
     */
    protected final void keyRight(boolean held) {
        if (isLocked()) {
            return;
        }
        if (getAaList() == null) {
            nextPost(held);
            paint(getGraphics());
            return;
        }
        int step = AppCanvas.lineHeight();
        if (getAaList().scrollRight(step << 1)) {
            paint(getGraphics());
            return;
        }
        nextPost(true);
        updateList();
    }

    /**
     * Stays on the current post when no earlier post is visible; history grows only when the
     * cursor actually moves.
     */
    private void previousPost() {
        int previous = thread.cursor;
        int index = thread.cursor;
        for (int i = thread.cursor - 1; i >= 0; i--) {
            if (!isHidden(i)) {
                index = i;
                break;
            }
        }
        thread.cursor = index;
        if (thread.cursor < 0) {
            thread.cursor = 0;
        }
        if (previous != thread.cursor) {
            pushHistory(previous);
        }
        getViewState().scrollTop = 0;
        showText(formatPost(thread.cursor, false));
    }

    /**
     * A locked screen ignores the key; in list mode it scrolls left by two line heights before
     * stepping back.
     */
    protected final void keyLeft() {
        if (isLocked()) {
            return;
        }
        if (getAaList() == null) {
            if (!isLocked()) {
                previousPost();
                paint(getGraphics());
                return;
            }
        } else if (!isLocked()) {
            int step = AppCanvas.lineHeight();
            if (getAaList().scrollLeft(step << 1)) {
                paint(getGraphics());
                return;
            }
            previousPost();
            updateList();
        }
    }

    /**
     * Offers the save menu only when the thread has data and posts; otherwise the base class
     * closes normally.
     */
    public final void confirmClose() {
        if (threadData != null && posts != null && thread != null) {
            mode = 3;
            String[] items = new String[3];
            items[0] = saveMenu[0];
            items[1] = saveMenu[1];
            items[2] = saveMenu[2];
            // The scratchpad choice is added only when the device config and the app both allow
            // it.
            if (Device.config().spEnabled() && getApp().hasSpStorage()) {
                items = saveMenu;
            }
            showMenu(items);
            return;
        }
        super.confirmClose();
    }

    /**
     * Frees the list and returns to plain text view.
     */
    private void leaveListMode() {
        clearList();
        System.gc();
        getViewState().reset();
        paint(getGraphics());
    }

    /**
     * Up, down and key codes 30 and 31 always reach the base class; left and right reach it only
     * while unlocked.
     */
    protected final void onKey(int key) {
        if (key == Display.KEY_UP || key == Display.KEY_DOWN || key == 30 || key == 31) {
            super.onKey(key);
        }
        if (!isLocked() && (key == Display.KEY_LEFT || key == Display.KEY_RIGHT)) {
            super.onKey(key);
        }
    }

    protected final void showReadMenu() {
        mode = 4;
        showMenu(readMenu);
    }

    /**
     * Soft key 1 closes the reader or leaves list mode, soft key 2 opens the main menu, and the
     * app key opens the read menu; the digit, star and pound keys serve the main menu items.
     */
    protected final void onCommand(int type, int key) {
        if (type == Display.KEY_PRESSED_EVENT) {
            if (key == Display.KEY_SOFT1) {
                if (getAaList() == null) {
                    confirmClose();
                } else {
                    leaveListMode();
                }
            }
            if (key == Display.KEY_SOFT2) {
                mode = 0;
                showMainMenu();
            }
            if (key == Display.KEY_IAPP) {
                showReadMenu();
            }
            // Jumping to the first post records the old position so that it can be returned to.
            if (key == 1) {
                pushHistory(thread.cursor);
                getViewState().reset();
                thread.cursor = 0;
                getViewState().scrollTop = 0;
                showText(formatPost(thread.cursor, true));
                if (getAaList() != null) {
                    updateList();
                }
                paint(getGraphics());
            }
            if (key == 2) {
                openTextScreen(buildRefPosts());
            }
            if (key == 3) {
                openTextScreen(buildPostsMatching(getPostId()));
            }
            if (key == 4) {
                showSearch();
            }
            if (key == 5) {
                refreshThread();
            }
            if (key == 6) {
                // An editor opens for the shown post, pre-filled with its parsed fields, unless
                // that post is already filtered, in which case a warning shows instead.
                if (isFiltered(thread.cursor)) {
                    showPopup(new ErrorMessage("\u3059\u3067\u306b\u3042\u307c\u30fc\u3093\u3055\u308c\u3066\u3044\u307e\u3059", Dialog.DIALOG_WARNING));
                } else {
                    String text = getSelectedText().toString();
                    ResAboneScreen editor = new ResAboneScreen(this, thread.aboneLists, parseRecord(text));
                    DisplayManager.setCurrent(editor);
                }
            }
            if (key == 7) {
                ScreenSwitcher switcher = new ScreenSwitcher(this);
                DisplayManager.setCurrent(switcher);
            }
            // Toggles list mode.
            if (key == 8) {
                if (getAaList() == null) {
                    updateList();
                } else {
                    leaveListMode();
                }
            }
            // Jumps to the last loaded post, recording the old one.
            if (key == 9) {
                pushHistory(thread.cursor);
                getViewState().reset();
                thread.cursor = posts.length - 1;
                getViewState().scrollTop = 0;
                showText(formatPost(thread.cursor, true));
                if (getAaList() != null) {
                    updateList();
                }
                paint(getGraphics());
            }
            // Opens the reply menu; its choice is handled in mode 2.
            if (key == 0) {
                mode = 2;
                showMenu(replyMenu);
            }
            // Opens number input; processIMEEvent jumps to the typed post number.
            if (key == Display.KEY_POUND) {
                openInput("", 0);
            }
            // Shows thread info with free heap and scratchpad space in bytes and KB, for example
            // 204800 bytes shows as 200KB.
            if (key == Display.KEY_ASTERISK) {
                String head = "\u3010" + thread.boardTitle + "\u3011\n" + thread.title + "\n"
                        + "\u30b9\u30ec\u901f\u5ea6:" + thread.speed + "\u4ef6/\u6642\n";
                // Garbage is collected first so that the free heap figure is less inflated by dead
                // objects.
                System.gc();
                long spFree = Device.scratchPad().freeSpace();
                long heapFree = Runtime.getRuntime().freeMemory();
                String info = head + "Heap Free:" + heapFree + "(" + heapFree / 1024L
                        + "KB)\nSP Free:" + spFree + "(" + spFree / 1024L + "KB)";
                showPopup(new ErrorMessage(info, Dialog.DIALOG_WARNING));
            }
        }
    }

    /**
     * Picks the meaning of the item from mode; several modes can run on one call, so the order of
     * the blocks matters.
     */
    protected final void onMenuSelected(String item) {
        if (mode == 0) {
            super.onMenuSelected(item);
        }
        // Choice 1 loads the link in a text screen, 2 opens it, 3 opens it through the return
        // page, and 4 opens a thread URL as a thread or anything else as a board.
        if (mode == 1) {
            int choice = menuIndex(item);
            if (choice == 1) {
                TextScreen sc = new TextScreen(this);
                DisplayManager.setCurrent(sc);
                sc.load(pendingUrl, null);
            }
            if (choice == 2) {
                openLink(pendingUrl, false);
            }
            if (choice == 3) {
                openLink(pendingUrl, true);
            }
            if (choice == 4) {
                if (isThreadUrl(pendingUrl)) {
                    getApp().openThread(this, pendingUrl, null);
                } else {
                    openSelection(pendingUrl);
                }
            }
        }
        // The thread is saved and the reader made current before the writing page or form opens.
        if (mode == 2 && !isMenuShown()) {
            int choice = menuIndex(item);
            if (isMenuShown()) {
                closeMenu();
            }
            parseUrl(thread.url);
            saveWithNotice();
            refresh();
            DisplayManager.setCurrent(this);
            String url = "";
            PostForm form = null;
            // Two host families use their own write pages built from the parsed parts.
            if (host.indexOf("machi.to") >= 0) {
                url = "http://" + host + "/bbs/read.pl?IMODE=TRUE&KEY="
                    + threadKey + "&BBS=" + boardName + "&WRITEBOX=TRUE";
            } else if (host.indexOf("livedoor.jp") >= 0) {
                url = "http://" + host + "/bbs/i.cgi/" + boardName
                    + "/" + threadKey + "/w";
            } else {
                // Without login data, the app's server write page is used; with it, a PostForm
                // opens.
                String[] login = W2Ch.loginInfo();
                if (login == null) {
                    String page;
                    // Choices 1 and 2 use one server page, 3 and 4 the other.
                    if (choice != 1 && choice != 2) {
                        page = "writeo.jsp";
                    } else {
                        page = "write.jsp";
                    }
                    String base = W2Ch.getServerUrl() + page + "?s="
                        + URLEncoder.encode(host) + "&b=" + boardName + "&k="
                        + threadKey;
                    url = base + "&jam=" + W2Ch.sessionParam();
                    // Quoting choices pre-fill an encoded ">>number" followed by two newlines, the
                    // number being offset plus cursor.
                    if (choice == 1 || choice == 3) {
                        url = url + "&m="
                            + URLEncoder.encode(">>" + (thread.offset + thread.cursor) + "\n\n");
                    }
                } else {
                    String quote = "";
                    String number = "";
                    if (choice == 1 || choice == 3) {
                        number = Integer.toString(thread.offset + thread.cursor);
                        quote = ">>" + number;
                    }
                    form = new PostForm(this, thread.title, host, boardName, threadKey,
                                        login[0], login[1], quote, number);
                }
            }
            // Only the PostForm path skips the URL.
            if (form == null) {
                getApp().openUrl(url, false);
            } else {
                DisplayManager.setCurrent(form);
            }
        }
        int choice;
        // choice is read only in mode 3; any valid pick then closes the reader, and choice 2
        // closes it without saving and leaves dirty as it was.
        if (mode == 3 && ((choice = menuIndex(item)) == 1 || choice == 2 || choice == 3 || choice == 4)) {
            if (choice == 1) {
                thread.title = formatTitle(thread);
                W2Ch.setStatus("\u30b9\u30ec\u60c5\u5831\u4fdd\u5b58\u4e2d");
                saveThread();
                refresh();
                dirty = false;
            }
            // Deleting marks the reader dirty so that the parent can see the bookmark is gone.
            if (choice == 3) {
                W2Ch.setStatus("\u30b9\u30ec\u60c5\u5831\u524a\u9664\u4e2d");
                getBookmarks().delete(thread);
                refresh();
                dirty = true;
            }
            // Saves to a separate Record set to the scratchpad folder, not to the reader's folder.
            if (choice == 4) {
                W2Ch.setStatus("\u30b9\u30ec\u60c5\u5831\u4fdd\u5b58\u4e2d");
                Record store = new Record();
                store.setFolder("SP");
                store.save("SP", thread, threadData);
                refresh();
                dirty = false;
            }
            // The reader is released, then the parent reselects its item and resumes before it is
            // made current.
            release();
            AppCanvas parent = getParentScreen();
            parent.selectItem(parent.getViewState().selected);
            parent.getViewState().reset();
            parent.onResume();
            DisplayManager.setCurrent(getParentScreen());
        }
        // Read menu: 1 opens a server page for the thread's read URL, 2 the reply tree, 3 a search
        // for the next thread, 4 an external page, 5 and 6 the settings screens, 7 every post from
        // the cursor on.
        if (mode == 4) {
            int selected = menuIndex(item);
            if (selected == 1) {
                saveWithNotice();
                refresh();
                String url = buildUrl(thread.url);
                String target = W2Ch.getServerUrl() + "osusume?url=" + URLEncoder.encode(url);
                TextScreen sc = new TextScreen(this);
                DisplayManager.setCurrent(sc);
                sc.load(target, null);
            }
            if (selected == 2) {
                openTextScreen(buildRefTree());
            }
            if (selected == 3) {
                searchNextThread();
            }
            if (selected == 4) {
                saveWithNotice();
                refresh();
                String target = "http://p2.2ch.io/getf.cgi?" + buildUrl(thread.url);
                TextScreen sc = new TextScreen(this);
                DisplayManager.setCurrent(sc);
                sc.load(target, null);
            }
            if (selected == 5) {
                DownloadSettingsScreen settings = new DownloadSettingsScreen(this, this.thread);
                DisplayManager.setCurrent(settings);
            }
            if (selected == 6) {
                AboneSettingsScreen settings = new AboneSettingsScreen(this, thread.aboneLists);
                DisplayManager.setCurrent(settings);
            }
            // Lists every post from the shown one to the last loaded one in one text screen.
            if (selected == 7) {
                openTextScreen(buildRange(thread.cursor, posts.length));
            }
        }
    }

    /**
     * From is included, to is not, and both are clipped to posts.length.
     */
    private String buildRange(int from, int to) {
        StringSplitter splitter = new StringSplitter();
        int wid = 0;
        StringBuffer t = new StringBuffer();
        for (int i = from; i < to && i < posts.length; i++) {
            wid = splitter.append(t, formatPost(i, true), wid);
            t.append('\n');
        }
        return t.toString();
    }

    /**
     * Searches the next thread using the longest word of the title without its number.
     */
    private void searchNextThread() {
        saveWithNotice();
        // The set holds both ASCII and full-width digits.
        String digits = "01234567890\uff11\uff12\uff13\uff14\uff15\uff16\uff17\uff18\uff19\uff10";
        String title = thread.title;
        int paren = title.lastIndexOf('(');
        if (paren >= 0) {
            title = title.substring(0, paren);
        }
        int i;
        // Walks back from the end over non-digits, then over the last run of digits, leaving i
        // just before that run.
        for (i = title.length() - 1; i >= 0 && digits.indexOf(title.charAt(i)) < 0; i--) {
        }
        for (; i >= 0 && digits.indexOf(title.charAt(i)) >= 0; i--) {
        }
        // Example: "Talk about cats 7" becomes "Talk about cats " and the longest word is "about";
        // a title without digits leaves i at -1 and stays whole.
        if (i > 0) {
            title = title.substring(0, i + 1);
        }
        // The first of several equally long words wins, because only a strictly longer word
        // replaces it.
        Vector words = splitWords(title);
        String longest = "";
        for (int j = 0; j < words.size(); j++) {
            String word = (String) words.elementAt(j);
            if (longest.length() < word.length()) {
                longest = word;
            }
        }
        String url = buildUrl(thread.url);
        getApp().openThread(this, url, longest);
    }

    /**
     * A committed number inside the loaded window moves there with history; text that is not a
     * number is dropped by the catch.
     */
    public final void processIMEEvent(int type, String text) {
        super.processIMEEvent(type, text);
        if (type == IME_COMMITTED) {
            try {
                // Input opened for copying sets ignoreIme, so that single commit is not read as a
                // post number.
                if (!ignoreIme) {
                    int number = Integer.parseInt(text);
                    if (thread.offset <= number && number <= posts.length + thread.offset - 1) {
                        pushHistory(thread.cursor);
                        thread.cursor = number - thread.offset;
                        getViewState().scrollTop = 0;
                        showText(formatPost(thread.cursor, true));
                        if (getAaList() != null) {
                            updateList();
                        }
                        paint(getGraphics());
                    }
                }
                // Cleared after every readable commit, so only the next commit after the copy
                // input is ignored.
                ignoreIme = false;
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    protected final String[] getMenuItems() {
        return mainMenu;
    }

    protected final String getHelpText() {
        return "\u2190\u2192:\uff9a\uff7d\u5207\u66ff";
    }

    protected final void onSelect() {
        if (getViewState().lines != null && getViewState().selected >= 0
            && getViewState().selected < getViewState().lines.length) {
            String line = getViewState().lines[getViewState().selected];
            int ref = line.indexOf(">>");
            if (getViewState().selected == 0) {
                // first line: go back in the history
                int previous = history.size() > 0 ? ((Integer) history.pop()).intValue() : -1;
                if (previous >= 0) {
                    thread.cursor = previous;
                    getViewState().scrollTop = 0;
                    showText(formatPost(thread.cursor, true));
                    if (getAaList() != null) {
                        updateList();
                    }
                    paint(getGraphics());
                }
                return;
            }
            if (getViewState().selected == 1) {
                // second line: edit the post together with the thread info
                StringBuffer text = getSelectedText();
                text.append("--- \u4ee5\u4e0b\u30b9\u30ec\u60c5\u5831 ---\n");
                text.append(formatTitle(thread) + "\n");
                text.append(buildUrl(thread.url) + "\n");
                ignoreIme = true;
                openInput(text.toString(), 1);
                return;
            }
            if (ref == 0) {
                jumpToReference(line);
                return;
            }
            if (line.indexOf("ID:") == 0) {
                showPostsById(line);
                return;
            }
            // Lines starting with "color" go to openColor.
            if (line.indexOf("color") == 0) {
                openColor(line);
                return;
            }
            // A line starting with "(" is the reply count link that appendPost inserted, so it
            // opens the reply tree.
            if (line.indexOf("(") == 0) {
                openTextScreen(buildRefTree());
                return;
            }
            // Thread URLs are checked before specs, so a line matching both opens as a thread.
            String[] spec = parseSpec(line);
            if (isThreadUrl(line)) {
                getApp().openThread(this, line, null);
                return;
            }
            if (spec != null) {
                openSelection(line);
                return;
            }
            // Any other line is kept as a URL and offered in the service menu.
            mode = 1;
            pendingUrl = line;
            showMenu(serviceMenu);
        }
    }

    /**
     * Reads the cached data of a thread, or null if there is none.
     */
    public static byte[] loadCached(String key) {
        W2Ch.setStatus("\u30b9\u30ec\u5185\u5bb9\u53d6\u5f97\u4e2d");
        byte[] data;
        try {
            FileStore storage = W2Ch.getInstance().getThreadBookmarks().getStore();
            String name = key + ".jar";
            // The current screen is refreshed in the finally block even when reading throws.
            if (storage.exists(name)) {
                data = storage.read(name);
                // A six-byte "import" marker counts as no data.
                if (data.length == 6 && "import".equals(new String(data))) {
                    data = null;
                }
            } else {
                data = null;
            }
        } finally {
            ((AppCanvas) DisplayManager.getCurrent()).refresh();
        }
        return data;
    }

    /**
     * Builds the dat URL and starts a ThreadLoader that receives both the request and this reader.
     */
    public final void loadThread(ThreadItem info, int count, boolean diff, boolean advance) {
        boolean useDiff = diff;
        int readCount = 0;
        String url = info.url;
        int offset = info.offset;
        int limit = info.limit;
        // A count above 1001 turns difference loading off.
        if (count > 1001) {
            useDiff = false;
        }
        // Difference loading starts from the saved read position only when data is already loaded;
        // otherwise it reads from 0.
        if (useDiff && threadData != null) {
            readCount = info.readPosition;
        }
        String datUrl = buildDatUrl(url, offset, count, limit, readCount);
        // The diff flag is sent only when the limit is 1001; in any other case the loader is told
        // that no difference was asked for.
        if (limit == 1001 && useDiff) {
            datUrl = datUrl + "&diff=1";
        } else {
            useDiff = false;
        }
        ThreadLoader loader = new ThreadLoader(this, this, datUrl, useDiff, info, advance);
        loader.start();
    }

    /**
     * Static entry so the loader side can call the private method.
     */
    static void forwardReturn(ThreadReader reader, boolean save, String url) {
        reader.forwardReturn(save, url);
    }

    /**
     * Stores raw data for the reader and returns it, so that it can be used inline.
     */
    static byte[] setThreadData(ThreadReader reader, byte[] data) {
        reader.threadData = data;
        return data;
    }

    static byte[] getThreadData(ThreadReader reader) {
        return reader.threadData;
    }

    /**
     * Must run before onLoaded, which reads reader.posts.
     */
    static String[] setPosts(ThreadReader reader, String[] posts) {
        reader.posts = posts;
        return posts;
    }

    /**
     * Applies freshly loaded thread data to the reader.
     */
    static void onLoaded(ThreadReader reader, ThreadItem info, byte[] data, String speed,
                         String readCount, String lastNumber, boolean diff, boolean advance) {
        try {
            // Null data stands for a thread that was not found; the message goes out as the thrown
            // exception.
            if (data == null) {
                throw new Exception("\u30b9\u30ec\u30c3\u30c9\u304c\u898b\u3064\u304b\u308a\u307e\u305b\u3093\u3002");
            }
            if (speed != null) {
                info.speed = speed;
            }
            if (lastNumber != null) {
                info.resCount = Integer.parseInt(lastNumber);
            }
            if (readCount != null) {
                info.readPosition = Integer.parseInt(readCount);
            }
            if (data.length != 0) {
                info.dataLength = data.length;
            }
            // A reader that was already set up keeps its state: the field cache is dropped, the
            // window moves, the counts are rebuilt and the post at info.cursor is redrawn from the
            // top.
            if (reader.thread != null) {
                reader.postFields = null;
                if (reader.posts != null && reader.posts.length > 0) {
                    reader.updateWindow(W2Ch.firstNumber(reader.posts));
                }
                reader.countIdRefs();
                // With advance, the cursor moves to the next visible post only when one exists
                // among the loaded posts.
                if (advance) {
                    int next = reader.nextVisible(info.cursor);
                    if (next < reader.posts.length) {
                        info.cursor = next;
                    }
                }
                reader.showText(reader.formatPost(info.cursor, true));
                reader.getViewState().scrollTop = 0;
                reader.getViewState().selected = 0;
                reader.getViewState().reset();
                reader.paint(reader.getGraphics());
                return;
            }
            // A reader built without posts gets its first full init here, from the posts and data
            // the loader stored.
            reader.init(info, reader.posts, reader.threadData);
            reader.paint(reader.getGraphics());
        } catch (Throwable t) {
            // Keeps the original throwable unwrapped, checked or not.
            throw rethrow(t);
        }
    }

    /**
     * The cast to T is unchecked and erased, so the throwable leaves as it is without being
     * declared; the return type lets callers write "throw rethrow(t)".
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
