/*
 * Shows a full-width options popup with four buttons at the bottom of the window and reports which
 * button was tapped. show inflates the layout, wires each button to sendResult, places the popup
 * and then dims what lies behind it. sendResult posts the tapped button's view id as Message.arg1
 * to a Handler built on the caller's callback, then dismisses the popup.
 */
package schedule.ui;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import gmin.app.weekplan.schoolplan.lt.R;

public class OptionsMenuPopup {

    /**
     * The Handler uses the calling thread's looper, so the callback runs after this click handler
     * returns, not inside it.
     */
    private void sendResult(int option, PopupWindow popup, Handler.Callback callb) {
        // send the message about the done selection
        Handler uiHandler = new Handler(callb);
        Message msg = new Message();
        msg.arg1 = option;
        uiHandler.sendMessage(msg);

        popup.dismiss();
    }

    public void show(Activity activity, final Handler.Callback callb){
        LayoutInflater inflater = LayoutInflater.from(activity);

        View popview = inflater.inflate(R.layout.todo_act_opts_dlg, null, false);
        // The last argument makes the popup focusable, so it takes touches and the back key while
        // shown.
        final PopupWindow popup = new PopupWindow(popview, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

        int[] opts = new int[]{R.id.what2show_btn, R.id.listLength_btn, R.id.todoOrder_btn, R.id.act_opt_history};
        for (final int opt_id : opts) {
            popview.findViewById(opt_id).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendResult(opt_id, popup, callb);
                }
            });
        }
        popup.setAnimationStyle(R.style.ActFotterMenuPopupAnimation2);
        popup.showAtLocation((View) activity.findViewById(R.id.menu_btn), Gravity.BOTTOM, 0, 0);

        // background dimming:
        View container = (View) popup.getContentView().getParent();
        // The content view has a parent only after showAtLocation; that parent's window params get
        // FLAG_DIM_BEHIND with amount 0.4.
        if (container != null) {
            WindowManager wM = (WindowManager) activity.getSystemService(Activity.WINDOW_SERVICE);
            WindowManager.LayoutParams p = (WindowManager.LayoutParams) container.getLayoutParams();
            p.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            p.dimAmount = 0.4f;
            wM.updateViewLayout(container, p);
        }
    }
}
