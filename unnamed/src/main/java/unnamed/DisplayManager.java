/*
 * Makes a screen current on the display, then calls onShow on it only when it is an AppCanvas.
 */
package unnamed;

import com.nttdocomo.ui.Display;
import com.nttdocomo.ui.Frame;

/**
 * Switches the screen shown.
 */
public final class DisplayManager {
    public static void setCurrent(Frame screen) {
        Display.setCurrent(screen);
        if (screen instanceof AppCanvas) {
            ((AppCanvas) screen).onShow();
        }
    }

    public static Frame getCurrent() {
        return Display.getCurrent();
    }
}
