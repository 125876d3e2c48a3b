/*
 * Stand-in for the DoJa platform class com.nttdocomo.ui.Graphics (not the vendor's code).
 * It records what is drawn instead of showing it: the strings still visible (a fillRect hides
 * what lies under it) read as lines by their y, and a string inside a drawRect frame (the
 * cursor) is marked with [ ].
 */
package com.nttdocomo.ui;

import java.util.ArrayList;
import java.util.List;

public class Graphics {
    private final List<Object[]> strings = new ArrayList<Object[]>();
    private final List<int[]> frames = new ArrayList<int[]>();
    private final Font font = Font.getDefaultFont();

    public static int getColorOfRGB(int r, int g, int b) {
        return (r << 16) | (g << 8) | b;
    }

    public void setColor(int color) {
    }

    public void fillRect(int x, int y, int width, int height) {
        int[] rect = {x, y, width, height};
        strings.removeIf(s -> inside(rect, (Integer) s[0], (Integer) s[1] - 1));
        frames.removeIf(f -> inside(rect, f[0], f[1]));
    }

    public void drawRect(int x, int y, int width, int height) {
        frames.add(new int[] {x, y, width + 1, height + 1});
    }

    public void drawString(String text, int x, int y) {
        strings.add(new Object[] {x, y, text});
    }

    /** Recorded as the text "(image WxH)" on the image's first row. */
    public void drawImage(Image image, int x, int y) {
        drawString("(image " + image.getWidth() + "x" + image.getHeight() + ")", x, y + font.getAscent() + 1);
    }

    private static boolean inside(int[] rect, int x, int y) {
        return x >= rect[0] && x < rect[0] + rect[2] && y >= rect[1] && y < rect[1] + rect[3];
    }

    /** Stand-in only: the recorded screen, one line per y, top to bottom. */
    public List<String> lines() {
        List<Object[]> sorted = new ArrayList<Object[]>(strings);
        sorted.sort((a, b) -> (Integer) a[1] != (Integer) b[1] ? (Integer) a[1] - (Integer) b[1] : (Integer) a[0] - (Integer) b[0]);
        List<String> lines = new ArrayList<String>();
        StringBuilder line = null;
        int y = Integer.MIN_VALUE;
        int end = 0;
        for (Object[] s : sorted) {
            int x = (Integer) s[0];
            String text = (String) s[2];
            if ((Integer) s[1] != y) {
                if (line != null) {
                    lines.add(line.toString());
                }
                line = new StringBuilder();
                y = (Integer) s[1];
            } else if (x - end >= font.stringWidth(" ")) {
                line.append(' ');
            }
            boolean marked = false;
            for (int[] f : frames) {
                marked |= inside(f, x, y - 1);
            }
            line.append(marked ? "[" + text + "]" : text);
            end = x + font.stringWidth(text);
        }
        if (line != null) {
            lines.add(line.toString());
        }
        return lines;
    }
}
