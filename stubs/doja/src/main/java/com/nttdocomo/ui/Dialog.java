/*
 * Stand-in for the DoJa platform class com.nttdocomo.ui.Dialog (not the vendor's code):
 * the modal dialog is printed by the phone, and the next input line answers it
 * (select or soft1: OK / yes, soft2: no / cancel).
 */
package com.nttdocomo.ui;

public class Dialog extends Frame {
    public static final int DIALOG_INFO = 0;
    public static final int DIALOG_WARNING = 1;
    public static final int DIALOG_ERROR = 2;
    public static final int DIALOG_YESNO = 3;
    public static final int BUTTON_OK = 0x01;
    public static final int BUTTON_YES = 0x04;
    public static final int BUTTON_NO = 0x08;

    private final int type;
    private final String title;
    private String text = "";

    public Dialog(int type, String title) {
        this.type = type;
        this.title = title;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int show() {
        boolean asks = type == DIALOG_YESNO;
        String answer = Display.dialog("[" + title + "] " + text + (asks ? " (yes: select, no: soft2)" : " (OK: select)"));
        // End of input counts as yes or OK here. DoJa waits for a key.
        boolean no = "soft2".equals(answer);
        Display.repaint();
        if (asks) {
            return no ? BUTTON_NO : BUTTON_YES;
        }
        return BUTTON_OK;
    }
}
