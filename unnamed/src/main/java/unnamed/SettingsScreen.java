package unnamed;

/**
 * The settings kept in config: the login (id: the owner's UTN the server knows, with it replies
 * are posted in the program; password), the NG words of every thread (names, IDs, mails,
 * bodies; words split by spaces, "age" in mails hides posts not in sage) and saving threads
 * to the scratchpad. Each is changed by selecting it; it is saved at once.
 */
public class SettingsScreen extends AppCanvas {
    /**
     * KEYS and LABELS go by the same index. The last entry is the scratchpad switch, which is
     * toggled rather than typed.
     */
    private static final String[] KEYS = {"id", "pw", "ng0", "ng1", "ng2", "ng3", "sp"};
    private static final String[] LABELS = {"ログインID", "パスワード", "NG名前", "NG ID", "NGメール", "NG本文", "SPに保存"};

    private int editing = 0;

    public SettingsScreen(AppCanvas parent) {
        super(parent);
        build(0);
    }

    private void build(int selected) {
        Config config = Device.config();
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < KEYS.length; i++) {
            String value = config.get(KEYS[i]);
            // The password (index 1) is shown masked once set.
            if (i == 1 && value.length() > 0) {
                value = "****";
            } else if (i == KEYS.length - 1) {
                value = config.spEnabled() ? "する" : "しない";
            }
            text.append(LABELS[i]).append(':');
            LinkText.appendLink(i, "", value.length() == 0 ? "(なし)" : value, text);
            text.append('\n');
        }
        showText(text.toString());
        getViewState().selected = selected;
    }

    public String getTitle() {
        return "【設定】";
    }

    protected void onSelect(int index, String target) {
        // editing names the key that processIMEEvent stores the committed text under.
        editing = index;
        if (index == KEYS.length - 1) {
            set(Device.config().spEnabled() ? "0" : "1");
        } else {
            // The login id and password (0 and 1) open input with 1, the NG words with 0.
            openInput(Device.config().get(KEYS[index]), index < 2 ? 1 : 0);
        }
    }

    private void set(String value) {
        // Saved at once, then the list is rebuilt with the changed entry still selected.
        Device.config().set(KEYS[editing], value);
        getApp().saveConfig();
        build(editing);
    }

    public void processIMEEvent(int type, String text) {
        if (type == IME_COMMITTED) {
            set(text.trim());
        }
    }
}
