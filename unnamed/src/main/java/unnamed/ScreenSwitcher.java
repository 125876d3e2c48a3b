/*
 * Lists the titles of all screens from getScreens except the last one, each with its position as
 * link number; selecting one releases this screen and makes the chosen screen current.
 */
package unnamed;

import java.util.Vector;

/**
 * The open screens by title; the one selected is shown.
 */
public class ScreenSwitcher extends AppCanvas {
    public ScreenSwitcher(AppCanvas parent) {
        super(parent);
        Vector screens = getScreens();
        StringBuffer text = new StringBuffer();
        // The loop stops before the last screen; link numbers equal positions in getScreens, which
        // onSelect uses to find the chosen screen.
        for (int i = 0; i < screens.size() - 1; i++) {
            LinkText.appendLink(i, "", ((AppCanvas) screens.elementAt(i)).getTitle(), text);
            text.append('\n');
        }
        showText(text.toString());
        selectItem(0);
    }

    public String getTitle() {
        return "【画面切替】";
    }

    protected void onSelect(int index, String target) {
        release();
        DisplayManager.setCurrent((AppCanvas) getScreens().elementAt(index));
    }
}
