/*
 * Builds the popup in two steps. inflate, which init and create simply call, makes the frame, the
 * hidden title line, the content and a focusable PopupWindow. show then colours them and opens the
 * popup centred over the anchor's window before dimming what lies behind. setTitle and show use
 * the views inflate made, so inflate must run first.
 */
package dialog;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import gmin.app.weekplan.schoolplan.lt.R;

/**
 * A themed PopupWindow: a title line above the inflated content layout. The colours follow the
 * theme index (0..3 dark themes, 4..6 light themes) passed to show().
 */
public class DialogBuilder {

    private LinearLayout frame;
    private TextView titleView;
    private View contentView;
    private PopupWindow popupWindow;

    public void inflate(Activity activity, int layoutId) {
        frame = new LinearLayout(activity);
        frame.setOrientation(LinearLayout.VERTICAL);
        // 12 dp in pixels; e.g. density 2.0 gives 24 px around the frame and under the title.
        int pad = (int) (12 * activity.getResources().getDisplayMetrics().density);
        frame.setPadding(pad, pad, pad, pad);

        titleView = new TextView(activity);
        titleView.setTextAppearance(R.style.dialog_menu_item_style);
        titleView.setPadding(0, 0, 0, pad);
        // The title stays hidden until setTitle gets a non-empty text, so an untitled dialog
        // leaves no room for it.
        titleView.setVisibility(View.GONE);
        frame.addView(titleView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Inflated against the frame but not attached, so the layout's root gets LinearLayout
        // parameters before addView.
        contentView = LayoutInflater.from(activity).inflate(layoutId, frame, false);
        frame.addView(contentView);

        // focusable: Back and a touch outside close it
        popupWindow = new PopupWindow(frame, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
    }

    public void init(Activity activity, int layoutId) {
        inflate(activity, layoutId);
    }

    public void create(Activity activity, int layoutId) {
        inflate(activity, layoutId);
    }

    public View getContentView() {
        return contentView;
    }

    public View getView() {
        return contentView;
    }

    public PopupWindow getPopupWindow() {
        return popupWindow;
    }

    public void setTitle(String title) {
        titleView.setText(title);
        titleView.setVisibility(title == null || title.isEmpty() ? View.GONE : View.VISIBLE);
    }

    public void show(Activity activity, View anchor, int themeIndex) {
        // Any index outside 0..3, negative ones included, gets the light colours.
        boolean dark = themeIndex >= 0 && themeIndex <= 3;
        frame.setBackgroundColor(dark ? 0xFF263238 : 0xFFF5F7FA);
        titleView.setTextColor(dark ? 0xFFFFFFFF : 0xFF102040);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        popupWindow.setAnimationStyle(R.style.ActFotterMenuPopupAnimation2);
        popupWindow.showAtLocation(anchor, Gravity.CENTER, 0, 0);

        // dim the activity behind the popup
        View container = (View) popupWindow.getContentView().getParent();
        // Only a parent carrying WindowManager.LayoutParams can be updated through the
        // WindowManager; otherwise the popup is shown without dimming.
        if (container != null && container.getLayoutParams() instanceof WindowManager.LayoutParams) {
            WindowManager wm = (WindowManager) activity.getSystemService(Activity.WINDOW_SERVICE);
            WindowManager.LayoutParams p = (WindowManager.LayoutParams) container.getLayoutParams();
            p.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            // 0 would not dim at all and 1 would black out the activity behind.
            p.dimAmount = 0.4f;
            wm.updateViewLayout(container, p);
        }
    }

    public void showAt(Activity activity, View anchor, int themeIndex) {
        show(activity, anchor, themeIndex);
    }
}
