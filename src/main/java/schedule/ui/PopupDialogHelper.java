/*
 * Shows a popup menu built by DialogBuilder and reports which button was pressed. Each listed
 * button dismisses the popup and then forwards its view id to the caller's Handler.Callback as
 * Message.arg1.
 */
package schedule.ui;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.PopupWindow;

import dialog.DialogBuilder;

public class PopupDialogHelper {

    public static boolean sendViewClick(View v, Handler.Callback callback) {
        // The Handler binds to the calling thread's looper, so the callback runs later from that
        // queue, not inside the click.
        Handler h = new Handler(callback);

        Message msg = new Message();
        msg.arg1 = v.getId();
        h.sendMessage(msg);
        return true;
    }

    public static void showPopupMenu(final Activity activity, final Handler.Callback callback,
            int itemsLayoutId, int[] buttonIds, String title, View anchorView) {

        DialogBuilder builder = new DialogBuilder();
        builder.inflate(activity, itemsLayoutId);

        final View layout = builder.getContentView();
        final PopupWindow popup = builder.getPopupWindow();
        builder.setTitle(title);

        for (int buttonId : buttonIds) {
            // Every id in buttonIds must exist in the inflated layout, or findViewById returns
            // null here.
            layout.findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popup.dismiss();
                    sendViewClick(v, callback);
                }
            });
        }

        builder.show(activity, anchorView, ThemeUtil.getThemeIndex(activity));
    }

}
