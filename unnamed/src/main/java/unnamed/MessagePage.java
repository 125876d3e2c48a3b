/*
 * Shows the given text and offers one menu item; key 1 passes the text and the parent screen to
 * MenuPage.uploadExport, and every other command goes to the inherited handling.
 */
package unnamed;

/**
 * Shows the export text; its menu uploads it to the server.
 */
public final class MessagePage extends AppCanvas {
    private static final String[] MENU = {"1:\uff71\uff6f\uff8c\uff9f\uff9b\uff70\uff84\uff9e"};

    private final String text;

    public MessagePage(MenuPage parent, String text) {
        super(parent);
        this.text = text;
        showText(text);
    }

    public String getTitle() {
        return "【\uff74\uff78\uff7d\uff8e\uff9f\uff70\uff84】";
    }

    protected String[] getMenuItems() {
        return MENU;
    }

    protected void onCommand(int type, int key) {
        // Only the key is checked, not the event type; the cast below relies on the constructor
        // taking only a MenuPage parent.
        if (key == 1) {
            MenuPage.uploadExport((MenuPage) getParentScreen(), text);
        } else {
            super.onCommand(type, key);
        }
    }
}
