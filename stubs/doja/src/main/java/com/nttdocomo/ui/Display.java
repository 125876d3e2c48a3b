/*
 * Stand-in for the DoJa platform class com.nttdocomo.ui.Display (not the vendor's code):
 * the current screen, its size (system property doja.drawArea, "240x240" as in the jam's
 * DrawArea) and the key codes. The members marked "phone" are the phone's side of it
 * (see phone.Phone): keys, IME text and the screen's text.
 */
package com.nttdocomo.ui;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

public final class Display {
    public static final int KEY_PRESSED_EVENT = 0;
    public static final int KEY_RELEASED_EVENT = 1;
    public static final int KEY_ASTERISK = 10;
    public static final int KEY_POUND = 11;
    public static final int KEY_LEFT = 16;
    public static final int KEY_UP = 17;
    public static final int KEY_RIGHT = 18;
    public static final int KEY_DOWN = 19;
    public static final int KEY_SELECT = 20;
    public static final int KEY_SOFT1 = 21;
    public static final int KEY_SOFT2 = 22;
    public static final int KEY_IAPP = 24;

    private static Frame current = null;
    private static BufferedReader input = null;
    private static PrintStream output = System.out;
    static boolean terminated = false;

    public static void setCurrent(Frame frame) {
        current = frame;
        repaint();
    }

    /** The platform paints the current canvas again once the program's event is done. */
    static void repaint() {
        if (current instanceof Canvas) {
            ((Canvas) current).repaint = true;
        }
    }

    public static Frame getCurrent() {
        return current;
    }

    public static int getWidth() {
        return size(0);
    }

    public static int getHeight() {
        return size(1);
    }

    private static int size(int i) {
        // A malformed doja.drawArea throws here. DoJa gives the device's own size.
        return Integer.parseInt(System.getProperty("doja.drawArea", "240x240").split("x")[i]);
    }

    /** Prints a line of the phone's own (the browser the program opens). */
    static void print(String text) {
        output.println(text);
    }

    /** Prints a modal dialog and returns the input line that answers it. */
    static String dialog(String text) {
        output.println("----");
        output.println(text);
        try {
            String line = input == null ? null : input.readLine();
            return line == null ? "" : line.trim();
        } catch (IOException e) {
            return "";
        }
    }

    /** Phone: a new start; dialogs read their answer from in and print to out. */
    public static void connect(BufferedReader in, PrintStream out) {
        input = in;
        output = out;
        current = null;
        terminated = false;
    }

    /** Phone: presses and releases a key on the current screen. */
    public static void pressKey(int key) {
        if (current instanceof Canvas) {
            Canvas canvas = (Canvas) current;
            canvas.keypadState |= 1 << key;
            canvas.processEvent(KEY_PRESSED_EVENT, key);
            canvas.keypadState &= ~(1 << key);
            canvas.processEvent(KEY_RELEASED_EVENT, key);
        }
    }

    /** Phone: the text in the open IME, null when none is open. */
    public static String imeText() {
        return current instanceof Canvas ? ((Canvas) current).imeText : null;
    }

    /** Phone: commits the typed text to the open IME. */
    public static void typeText(String text) {
        Canvas canvas = (Canvas) current;
        canvas.imeText = null;
        repaint();
        canvas.processIMEEvent(Canvas.IME_COMMITTED, text);
    }

    /** Phone: true once the application has ended. */
    public static boolean isTerminated() {
        return terminated;
    }

    /** Phone: what the current screen shows (its last paint), its soft key labels last. */
    public static List<String> screenText() {
        List<String> lines = new ArrayList<String>();
        if (current instanceof Canvas) {
            Canvas canvas = (Canvas) current;
            if (canvas.repaint) {
                canvas.repaint = false;
                canvas.paint(canvas.getGraphics());
            }
            lines.addAll(canvas.screen.lines());
        }
        if (current != null) {
            lines.add("<" + current.softLabels[0] + "|" + current.softLabels[1] + ">");
        }
        return lines;
    }
}
