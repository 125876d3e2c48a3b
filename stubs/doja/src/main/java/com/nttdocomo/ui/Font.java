/*
 * Stand-in for the DoJa platform class com.nttdocomo.ui.Font (not the vendor's code):
 * a 12-dot font, half-width characters 6 dots wide.
 */
package com.nttdocomo.ui;

public final class Font {
    private static final Font DEFAULT = new Font();

    private Font() {
    }

    public static Font getDefaultFont() {
        return DEFAULT;
    }

    public int getHeight() {
        return 12;
    }

    public int getAscent() {
        return 10;
    }

    public int stringWidth(String s) {
        int width = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            width += c < 0x100 || (c >= 0xff61 && c <= 0xff9f) ? 6 : 12;
        }
        return width;
    }
}
