package unnamed;

/**
 * A thread's NG words (names, IDs, mails, bodies; words apart by spaces), each list changed
 * with the IME. Leaving applies them to the thread's reader.
 */
public class AboneSettingsScreen extends AppCanvas {
    /**
     * Index i names lists[i], so lists may hold at most four entries or reload throws.
     */
    private static final String[] NAMES = {"名前", "ID", "ﾒｰﾙ", "本文"};

    /**
     * The caller's array itself; committed edits are written straight into it.
     */
    protected final String[] lists;
    /** The list the IME is open for. */
    protected int editing = -1;

    public AboneSettingsScreen(AppCanvas parent, String[] aboneLists) {
        super(parent);
        lists = aboneLists;
    }

    public String getTitle() {
        return "【あぼーん設定】";
    }

    protected void reload() {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < lists.length; i++) {
            text.append(NAMES[i]).append(':');
            // The link number is the list's index, which is what onSelect gets back.
            LinkText.appendLink(i, "", lists[i].length() == 0 ? "(なし)" : lists[i], text);
            text.append('\n');
        }
        showText(text.toString());
        // Only the first build puts the cursor on the first list; later builds keep it.
        if (getViewState().selected < 0) {
            selectItem(0);
        }
    }

    protected void onSelect(int index, String target) {
        editing = index;
        openInput(lists[index], 1);
    }

    public void processIMEEvent(int type, String text) {
        if (type == IME_COMMITTED) {
            // An empty or blank answer is stored as "" and shown as (なし).
            lists[editing] = text.trim();
            reload();
        }
    }

    public void confirmClose() {
        ((ThreadReader) getParentScreen()).applyFilters();
        super.confirmClose();
    }
}
