package unnamed;

/**
 * How a thread's posts are fetched: from which post (a block of 100 starts there) and all of
 * them (1001) or only the last ones; the thread's next fetch takes them.
 */
public class DownloadSettingsScreen extends AppCanvas {
    private final ThreadItem thread;
    private int editing = -1;

    public DownloadSettingsScreen(AppCanvas parent, ThreadItem thread) {
        super(parent);
        this.thread = thread;
    }

    public String getTitle() {
        return "【ﾀﾞｳﾝﾛｰﾄﾞ設定】";
    }

    protected void reload() {
        StringBuffer text = new StringBuffer("取得開始ﾚｽ:");
        LinkText.appendLink(0, "", Integer.toString(thread.offset), text);
        text.append("\n取得ﾚｽ数:");
        // Any limit of 1001 or more is shown as all.
        LinkText.appendLink(1, "", thread.limit >= 1001 ? "全て" : "最新" + thread.limit + "件", text);
        showText(text.append('\n').toString());
        // The first link is selected only when nothing is, so a reload after an edit keeps the
        // selection.
        if (getViewState().selected < 0) {
            selectItem(0);
        }
    }

    protected void onSelect(int index, String target) {
        editing = index;
        openInput(Integer.toString(index == 0 ? thread.offset : thread.limit), 0);
    }

    public void processIMEEvent(int type, String text) {
        if (type == IME_COMMITTED) {
            // Text that is not a number counts as 0.
            int number = Item.number(text.trim(), 0);
            if (editing == 0 && number > 0) {
                // Rounds down to the start of a block of 100: 150 gives 101, 100 gives 1. 0 or
                // less keeps the old offset.
                thread.offset = (number - 1) / 100 * 100 + 1;
            } else if (editing == 1) {
                // 0, a negative number or more than 1001 all mean every post (1001).
                thread.limit = number <= 0 || number > 1001 ? 1001 : number;
            }
            reload();
        }
    }
}
