package dialog;

import android.app.Dialog;
import android.content.Context;

/**
 * A Dialog shown in the given theme (callers pass R.style.notitle_dialog_style).
 */
public class StyledDialog extends Dialog {

    /**
     * theme is a style resource id, passed straight to Dialog.
     */
    public StyledDialog(Context context, int theme) {
        super(context, theme);
    }
}
