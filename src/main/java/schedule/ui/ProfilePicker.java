/*
 * Shows a popup built by DialogBuilder and fills it with one button per profile returned by
 * VolumeProfileStore.getProfilesByKind for the given mode. A click stores the profile's row id in
 * a shared one-slot array and dismisses the popup; the dismiss listener then sends that slot's
 * value to the callback. A click and an outside dismiss both end in the same listener, so the
 * caller hears once per popup.
 */
package schedule.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import dialog.DialogBuilder;

import gmin.app.weekplan.schoolplan.lt.R;

import java.util.ArrayList;

/**
 * Popup list of the groups (mode 0) or volume profiles (mode 1), each in its colour. The
 * callback gets the chosen profile's id (Long) in msg.obj, or null when the popup closes without
 * a choice.
 */
public class ProfilePicker {

    public static void showProfilePicker(int mode, final Activity activity, View anchor, DbHelper dbHelper,
                                         final Handler.Callback callback) {
        DialogBuilder builder = new DialogBuilder();
        builder.inflate(activity, R.layout.profile_picker_dlg);
        // Mode 1 gets the volume profile title; every other mode gets the group title.
        builder.setTitle(activity.getString(mode == 1 ? R.string.text_AudioProfile : R.string.text_Group));
        final PopupWindow popup = builder.getPopupWindow();
        // A one-element array so the click listeners can write the choice; it stays null if no
        // button is pressed.
        final Long[] chosen = {null};

        LinearLayout list = (LinearLayout) builder.getContentView().findViewById(R.id.profile_list_ll);
        int margin = activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin);
        ArrayList<ScheduleEntry> profiles = VolumeProfileStore.getProfilesByKind(mode, activity, dbHelper);
        for (final ScheduleEntry profile : profiles) {
            ContentValues cv = profile.getValues();
            Button btn = new Button(activity);
            btn.setText(cv.getAsString(activity.getString(R.string.tc_vp_name)));
            btn.setBackgroundColor(cv.getAsInteger(activity.getString(R.string.tc_vp_color_b)));
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    chosen[0] = profile.getRowId();
                    popup.dismiss();
                }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(margin, margin, margin, margin);
            list.addView(btn, lp);
        }
        // the choice (or none) is sent once, whichever way the popup closes
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                Message msg = new Message();
                msg.obj = chosen[0];
                // Handler(callback) binds to the calling thread's looper, so the callback runs
                // later on that thread, not inside onDismiss.
                new Handler(callback).sendMessage(msg);
            }
        });
        builder.show(activity, anchor, ThemeUtil.getThemeIndex(activity));
    }
}
