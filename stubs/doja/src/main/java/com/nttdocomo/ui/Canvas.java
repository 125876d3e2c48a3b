/*
 * Stand-in for the DoJa platform class com.nttdocomo.ui.Canvas (not the vendor's code):
 * a screen the program paints itself, with key events and the IME.
 */
package com.nttdocomo.ui;

public abstract class Canvas extends Frame {
    public static final int IME_COMMITTED = 0;

    /** Text in the open IME, null when it is closed. */
    String imeText = null;
    /** Bits of the keys held down (1 << key code). */
    int keypadState = 0;
    /** What the screen shows: the Graphics of the last paint. */
    Graphics screen = new Graphics();
    /** The platform paints the canvas again (shown anew, after a dialog or the IME). */
    boolean repaint = true;

    public abstract void paint(Graphics g);

    public void processEvent(int type, int param) {
    }

    public void processIMEEvent(int type, String text) {
    }

    public Graphics getGraphics() {
        screen = new Graphics();
        return screen;
    }

    public int getKeypadState() {
        return keypadState;
    }

    /**
     * This only records the text. DoJa also opens the IME in displayMode and inputMode.
     */
    public void imeOn(String text, int displayMode, int inputMode) {
        imeText = text == null ? "" : text;
    }
}
