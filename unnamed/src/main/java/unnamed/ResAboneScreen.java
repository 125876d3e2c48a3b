package unnamed;

/**
 * NG words from the post shown: its name, ID or mail, or words of its body (edited with the
 * IME), added to the thread's lists; then back to the reader, which hides the post.
 */
public class ResAboneScreen extends AboneSettingsScreen {
    /** The post's name, ID, mail and body, by list. */
    private final String[] words = new String[4];

    /** fields: name, mail, date line, body. */
    public ResAboneScreen(AppCanvas parent, String[] aboneLists, String[] fields) {
        super(parent, aboneLists);
        // fields are ordered name, mail, date line, body, while words follow the list order: name,
        // ID, mail, body.
        words[0] = fields[0];
        words[2] = fields[1];
        words[3] = fields[3];
        // The ID runs from after "ID:" to the first space, '(' or the end ("ID:ab12 (x)" ->
        // "ab12"). Without one, words[1] stays null.
        int id = fields[2] == null ? -1 : fields[2].indexOf("ID:");
        if (id >= 0) {
            int end = id + 3;
            while (end < fields[2].length() && " (".indexOf(fields[2].charAt(end)) < 0) {
                end++;
            }
            words[1] = fields[2].substring(id + 3, end);
        }
    }

    public String getTitle() {
        return "【ﾚｽあぼーん】";
    }

    protected void reload() {
        StringBuffer text = new StringBuffer("あぼーんする語:\n");
        String[] names = {"名前:", "ID:", "ﾒｰﾙ:", "本文:"};
        for (int i = 0; i < words.length; i++) {
            // Null or blank words get no link, so onSelect only receives indexes of words that are
            // present.
            if (words[i] != null && words[i].trim().length() > 0) {
                LinkText.appendLink(i, "", names[i] + words[i].trim(), text);
                text.append('\n');
            }
        }
        showText(text.toString());
        selectItem(LinkText.firstLink(text.toString()));
    }

    protected void onSelect(int index, String target) {
        // The body is first edited with the IME, and the committed text is added in
        // processIMEEvent.
        if (index == 3) {
            openInput(words[3].trim(), 1);
        } else {
            add(index, words[index].trim());
        }
    }

    public void processIMEEvent(int type, String text) {
        if (type == IME_COMMITTED) {
            add(3, text.trim());
        }
    }

    private void add(int list, String word) {
        // Words are separated by spaces; trim drops the leading space when the list was empty.
        lists[list] = (lists[list] + " " + word).trim();
        confirmClose();
    }
}
