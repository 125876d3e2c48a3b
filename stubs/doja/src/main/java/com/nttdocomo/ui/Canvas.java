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

    public abstract void paint(Graphics g);

    public void processEvent(int type, int param) {
    }

    public void processIMEEvent(int type, String text) {
    }

    public Graphics getGraphics() {
        return new Graphics();
    }

    public int getKeypadState() {
        return keypadState;
    }

    public void imeOn(String text, int displayMode, int inputMode) {
        imeText = text == null ? "" : text;
    }
}
