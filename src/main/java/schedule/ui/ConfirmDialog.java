package schedule.ui;

import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import dialog.StyledDialog;

import gmin.app.weekplan.schoolplan.lt.R;

/**
 * Shows a styled "confirm delete" dialog. Clicking ok_btn or cancel_btn
 * dismisses it and passes View.getId() of the clicked button to the caller
 * callback as Message.arg1.
 */
public class ConfirmDialog {

    /**
     * arg1 carries the clicked view id, ok_btn or cancel_btn, so the caller must compare it
     * against those ids.
     */
    public static boolean
    onConfirmClick(View ok_cancel_btn, final Dialog dialog, final Handler.Callback callb) {
        //-- notify caller about the done selection
        Handler uiHandler = new Handler(callb);
        Message msg = new Message();
        msg.arg1 = ok_cancel_btn.getId();
        uiHandler.sendMessage(msg);

        // Dismiss comes after sending, so the message is already queued.
        dialog.dismiss();
        return true;
    }

    /**
     * @param deletingPbookAlso whether the del_pbook_also_rl row is shown
     * @param title A caption of the dialog */
    public static void showConfirmDialog(final View view, String title
            , final Handler.Callback callb, boolean deletingPbookAlso) {
        final Dialog dialog = new StyledDialog(view.getContext(), R.style.notitle_dialog_style);
        dialog.setContentView(R.layout.confirm_delete_dialog);
        // setTitle can have no visible effect on a no-title style, and setTitleStyle returns early
        // when there is no title view.
        dialog.setTitle(title);
        ThemeUtil.setTitleStyle(dialog);
        // Back or an outside touch closes the dialog without sending any message.
        dialog.setCancelable(true);
        //-- centred, without blur behind
        Window w = dialog.getWindow();
        WindowManager.LayoutParams lp = w.getAttributes();
        lp.gravity = Gravity.CENTER;
        // Clears only the blur flag; other window flags stay as they are.
        lp.flags &= ~WindowManager.LayoutParams.FLAG_BLUR_BEHIND;
        w.setAttributes(lp);
        //-- menu item selection:
        dialog.findViewById(R.id.ok_btn).
                setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onConfirmClick(v, dialog, callb);
                            }
                        }
                );
        dialog.findViewById(R.id.cancel_btn).
                setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onConfirmClick(v, dialog, callb);
                    }
                });
        // The layout must contain del_pbook_also_rl, or this call throws.
        dialog.findViewById(R.id.del_pbook_also_rl).
                setVisibility(deletingPbookAlso ? View.VISIBLE : View.GONE);

        dialog.show();
    }
}
