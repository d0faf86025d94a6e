/*
 * Shows the app's options as a full-width popup at the bottom of the screen and forwards the
 * chosen item to a Handler.Callback. showOptionsMenu inflates the layout and hides the footer,
 * then relabels the data-type button according to shownDataType. It wires six item buttons to
 * dispatchMenuChoice, which posts a message whose arg1 is the item's view id and then dismisses
 * the popup. Once the popup is shown, the activity behind it is dimmed.
 */
package schedule.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;

import gmin.app.weekplan.schoolplan.lt.R;

public class OptionsMenu {

    /**
     * The message is queued on the calling thread's Looper, so the listener runs only after this
     * method has already dismissed the popup.
     */
    private void dispatchMenuChoice(int itemViewId, PopupWindow popup, Handler.Callback actionsListener) {
        Handler handler = new Handler(actionsListener);
        Message msg = new Message();
        msg.arg1 = itemViewId;
        handler.sendMessage( msg );

        popup.dismiss();
    }

    public void showOptionsMenu( Activity activity, Handler.Callback actionsListener, int shownDataType ) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View layout = inflater.inflate(R.layout.app_options_dialog, null, false);

        final PopupWindow popup;
        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // The last argument makes the popup focusable, so it receives touches and the back key
        // while it is open.
        popup = new PopupWindow(layout, width, height, true);


        ScheduleItemActions.hideFooterIfVisible(activity);


        // A value of 1 offers the calendar-items view. Any other value offers the volume view,
        // with the colon stripped from its label.
        if (shownDataType == 1) {
            ((Button)layout.findViewById(R.id.app_opt_datatype)).setText(activity.getString(R.string.text_CalendarItems));
            ((Button)layout.findViewById(R.id.app_opt_datatype)).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_week_xl, 0, 0);
        } else {
            ((Button)layout.findViewById(R.id.app_opt_datatype)).setText(activity.getString(R.string.text_VolumeC).replace(":",""));
            ((Button)layout.findViewById(R.id.app_opt_datatype)).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_audio_vol_xl, 0, 0);
        }

        // Each listener captures its own id from the loop, so one shared dispatch method tells the
        // six items apart.
        for (int id: new int[]{ R.id.app_opt_settings, R.id.app_opt_newlist, R.id.app_opt_usage, R.id.app_opt_tasks, R.id.app_opt_datatype, R.id.app_opt_save2file} ) {
            layout.findViewById(id).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dispatchMenuChoice(id, popup, actionsListener);
                }
            });
        }


        popup.setAnimationStyle(R.style.ActFotterMenuPopupAnimation2);

        View anchorView = activity.findViewById(R.id.menu_iv);
        popup.showAtLocation(anchorView, Gravity.BOTTOM, 0, 0);

        // Dim the background of caller View:
        View container = (View) popup.getContentView().getParent();
        // The parent of the content view is looked up only after showAtLocation. Its params are
        // cast to WindowManager.LayoutParams so that adding FLAG_DIM_BEHIND with dimAmount 0.40
        // and calling updateViewLayout dims the window behind the popup.
        if (container != null) {
            WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            WindowManager.LayoutParams p = (WindowManager.LayoutParams) container.getLayoutParams();
            p.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            p.dimAmount = 0.40f;
            wm.updateViewLayout(container, p);
        }


    }

}
