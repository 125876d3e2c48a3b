/*
 * Stand-in for the DoJa platform class com.nttdocomo.ui.Frame (not the vendor's code):
 * a screen with two soft key labels.
 */
package com.nttdocomo.ui;

public abstract class Frame {
    public static final int SOFT_KEY_1 = 0;
    public static final int SOFT_KEY_2 = 1;

    final String[] softLabels = {"", ""};

    public void setSoftLabel(int key, String label) {
        softLabels[key] = label == null ? "" : label;
    }

    /** The stand-in has no colours of its own: the screen is cleared by the program's paint. */
    public void setBackground(int color) {
    }

    public int getWidth() {
        return Display.getWidth();
    }

    public int getHeight() {
        return Display.getHeight();
    }
}
