package unnamed;

import com.nttdocomo.ui.Dialog;

/**
 * A message in a dialog of the given Dialog type.
 */
public final class ErrorMessage extends Dialog {
    public ErrorMessage(String text, int type) {
        // The dialog is always titled W2Ch; type only picks its kind.
        super(type, "W2Ch");
        setText(text);
    }
}
