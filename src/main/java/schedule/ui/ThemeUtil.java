/*
 * Collects static helpers for the colour theme, screen size, soft keyboard and short dialogs. The
 * theme is an index from 0 to 6 stored under key "ati" in the private preferences file "athp".
 * applyTheme and applyDialogTheme map the index to a style on the activity, setThemeButtonText
 * maps it to a name string, and switchTheme advances it and relaunches the activity. applyTheme is
 * the one place that stores a starting value, 4, when none is saved, while the other readers fall
 * back to 0. The dialog helpers build StyledDialog windows and either report the ok tap through a
 * Handler callback or close themselves after a delay.
 */
package schedule.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import dialog.StyledDialog;

import gmin.app.weekplan.schoolplan.lt.R;

public class ThemeUtil {

    /**
     * Only dialogs that keep a platform title view get the style; without one the call does
     * nothing.
     */
    public static void setTitleStyle(Dialog dialog) {
        if(dialog.findViewById(android.R.id.title) == null)
            return;
        ((TextView)dialog.findViewById(android.R.id.title)).setTextAppearance(
                R.style.dialog_menu_item_style);
    }

    public static void setTextStyle(Context context, TextView tv, int idTextStyle){
        tv.setTextAppearance(idTextStyle);
    }

    // 0 = landscape, 1 = portrait
    public static int getOrientation(Activity activity){
        Point size = new Point();
        WindowManager wm = (WindowManager) activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getSize(size);
        // A square screen counts as portrait: for 1080x1080, x is not greater than y, so 1 is
        // returned.
        if(size.x > size.y) return 0;
        else return 1;
    }

    /**
     * getSize reports the display size in pixels for the current rotation, so width and height
     * swap when the device turns.
     */
    public static int getScreenWidth(Activity activity){
        Point size = new Point();
        WindowManager wm = (WindowManager) activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getSize(size);
        return size.x;
    }

    /**
     * Height in pixels for the current orientation.
     */
    public static int getScreenHeight(Activity activity){
        Point size = new Point();
        WindowManager wm = (WindowManager) activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getSize(size);
        return size.y;
    }

    /**
     * Returns the stored index, 0 when none has been saved yet, and -1 if reading the preferences
     * throws.
     */
    public static int getThemeIndex(Context context){
        try {
            SharedPreferences sp = context.getSharedPreferences("athp", Context.MODE_PRIVATE);
            return sp.getInt("ati", 0);
        }
        catch (Exception e){
            return -1;
        }
    }

    /**
     * Looks up idAttr in the context's current theme and returns the resource id it refers to; 0
     * if the attribute has no resource value or any step throws.
     */
    public static int resolveResourceId(Context context, int idAttr){
        try{
            SharedPreferences sp = context.getSharedPreferences("athp", Context.MODE_PRIVATE);
            int ati = sp.getInt("ati", 0);
            TypedArray ta;
            ta = context.getTheme().obtainStyledAttributes(new int[]{idAttr});
            int resId = ta.getResourceId(0, 0);
            // The TypedArray is recycled once the value has been read out.
            ta.recycle();
            return resId;
        }
        catch (Exception e){
            return 0;
        }
    }

    /**
     * Resolves idAttr to a colour in the current theme; the inner catch turns a value that cannot
     * be read as a colour into 0 and still lets ta be recycled.
     */
    public static int resolveColor(Context context, int idAttr){
        try{
            SharedPreferences sp = context.getSharedPreferences("athp", Context.MODE_PRIVATE);
            int ati = sp.getInt("ati", 0);
            TypedArray ta;
            ta = context.getTheme().obtainStyledAttributes(new int[]{idAttr});
            int color = 0;
            try {
                color = ta.getColor(0, 0);
            }
            catch (Exception e){}
            ta.recycle();
            return color;
        }
        catch (Exception e){
            return 0;
        }
    }

    /**
     * Acts only when the focused view is a text field; the keyboard is hidden through view's
     * window token, and view, which need not be the focused one, loses focus. context is cast to
     * Activity, so it must be one.
     */
    public static void hideKeyboard(Context context, View view){
        Activity activity = (Activity)context;
        if (activity.getCurrentFocus() != null &&
                (activity.getCurrentFocus() instanceof EditText
                        ||activity.getCurrentFocus() instanceof AutoCompleteTextView)
                ){
            InputMethodManager imm = (InputMethodManager)context.getApplicationContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(),0);
            view.clearFocus();
        }
    }

    /**
     * Same index-to-style mapping as applyTheme but with the _DLG styles; an index outside 0..6
     * leaves the theme unchanged, and a missing value counts as 0, not 4.
     */
    public static void applyDialogTheme(Activity activity){
        try {
            SharedPreferences sp = activity.getSharedPreferences("athp", Context.MODE_PRIVATE);
            int ati = sp.getInt("ati", 0);
           switch (ati) {
               case 0:
                   activity.setTheme(R.style.Local_CUSTOM_BLACK_DLG);
                   break;
               case 1:
                   activity.setTheme(R.style.Local_CUSTOM_DARK_BLUE_DLG);
                   break;
               case 2:
                   activity.setTheme(R.style.Local_CUSTOM_GRAPHITE_DLG);
                   break;
               case 3:
                   activity.setTheme(R.style.Local_CUSTOM_DARK_PURPLE_DLG);
                   break;
               case 4:
                   activity.setTheme(R.style.Local_CUSTOM_LIGHT_BLUE_DLG);
                   break;
               case 5:
                   activity.setTheme(R.style.Local_CUSTOM_LIGHT_BLUE2_DLG);
                   break;
               case 6:
                   activity.setTheme(R.style.Local_CUSTOM_LIGHT_BLUE3_DLG);
                   break;
           }
        }
        catch (Exception e){}
    }

    public static void applyTheme(Activity activity){
        try {
            SharedPreferences sp = activity.getSharedPreferences("athp", Context.MODE_PRIVATE);
            int ati = sp.getInt("ati", -1);
            // -1 marks that no theme was saved yet; storing the default 4 here lets readers that
            // default to 0, such as applyDialogTheme, see the same index afterwards.
            if(ati == -1){
                ati = 4; // the default light blue theme
                SharedPreferences.Editor editor = sp.edit();
                editor.putInt("ati", ati);
                // commit writes before returning, so the stored index is in place before the style
                // is set.
                editor.commit();
            }

            switch (ati){
                case 0:
                    activity.setTheme(R.style.Local_CUSTOM_BLACK);
                    break;
                case 1:
                    activity.setTheme(R.style.Local_CUSTOM_DARK_BLUE);
                    break;
                case 2:
                    activity.setTheme(R.style.Local_CUSTOM_GRAPHITE);
                    break;
                case 3:
                    activity.setTheme(R.style.Local_CUSTOM_DARK_PURPLE);
                    break;
                case 4:
                    activity.setTheme(R.style.Local_CUSTOM_LIGHT_BLUE);
                    break;
                case 5:
                    activity.setTheme(R.style.Local_CUSTOM_LIGHT_BLUE2);
                    break;
                case 6:
                    activity.setTheme(R.style.Local_CUSTOM_LIGHT_BLUE3);
                    break;
            }
        }
        catch(Exception e){}
    }

    /**
     * Sets b's text to the stored theme's name; for an index outside 0..6 the default branch
     * returns and b keeps its current text.
     */
    public static void setThemeButtonText(Activity act, Button b) {
        String textValue;
        try {
            SharedPreferences sp = act.getSharedPreferences("athp", Context.MODE_PRIVATE);
            int ati = sp.getInt("ati", 0);

            switch (ati) {
                case 0:
                    textValue = act.getString(R.string.text_uiTheme0_name);
                    break;
                case 1:
                    textValue = act.getString(R.string.text_uiTheme1_name);
                    break;
                case 2:
                    textValue = act.getString(R.string.text_uiTheme2_name);
                    break;
                case 3:
                    textValue = act.getString(R.string.text_uiTheme3_name);
                    break;
                case 4:
                    textValue = act.getString(R.string.text_uiTheme4_name);
                    break;
                case 5:
                    textValue = act.getString(R.string.text_uiTheme5_name);
                    break;
                case 6:
                    textValue = act.getString(R.string.text_uiTheme6_name);
                    break;
                default:
                    return;
            }
            b.setText(textValue);
        }
        catch (Exception e){}
    }

    /**
     * Shows a one-button hint dialog with up to two texts; a null or empty text hides its view.
     * Tapping ok sends arg1 = 1 to callb when one is given and then dismisses; closing with the
     * back key sends no message.
     */
    public static void showHintDialog(Context context, String text1, String text2
            , final Handler.Callback callb){
        final Dialog dialog = new StyledDialog(context, R.style.notitle_dialog_style);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.usage_hint_dlg);
        dialog.findViewById(R.id.dnsa_rl).setVisibility(View.GONE);
        dialog.setCancelable(true);

        if(text1 != null && !text1.isEmpty())
            ((TextView)dialog.findViewById(R.id.hint_tv_white)).setText(text1);
        else dialog.findViewById(R.id.hint_tv_white).setVisibility(View.GONE);

        boolean visibility = text2 != null && !text2.isEmpty();
        if(visibility){
            ((TextView)dialog.findViewById(R.id.hint_tv_blue)).setText(text2);
            dialog.findViewById(R.id.hint_tv_blue).setVisibility(View.VISIBLE);
        }
        else dialog.findViewById(R.id.hint_tv_blue).setVisibility(View.GONE);

        dialog.findViewById(R.id.ok_btn)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(callb != null) {
                            // send the message about the done selection
                            Handler uiHandler = new Handler(callb);
                            Message msg = new Message();
                            msg.arg1 = 1;
                            uiHandler.sendMessage(msg);
                        }

                        dialog.dismiss();
                    }
                });
        dialog.show();
    }

    public static Dialog showTimedMessage(Context activity, String text){
        final Dialog dialog = new StyledDialog(activity, R.style.notitle_dialog_style);
        dialog.setContentView(R.layout.tmessage);
        // The empty catch covers a layout with no platform title view, where the lookup yields
        // null.
        try {((TextView)dialog.findViewById(android.R.id.title)).setVisibility(View.GONE);} catch (Exception e){}
        ThemeUtil.setTitleStyle(dialog);
        // Not cancelable, so the back key cannot close it; the delayed cancel removes it 1200 ms
        // after it is shown.
        dialog.setCancelable(false);
        ((TextView)dialog.findViewById(R.id.alert_text1)).setText(text);
        dialog.show();

        // new Handler() binds to the calling thread's looper, so this must run on a thread that
        // has one, normally the UI thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dialog.cancel();
            }
        }, 1200);
        return  dialog;
    }

    public static void switchTheme(final Activity activity) {
        try {
            SharedPreferences sp = activity.getSharedPreferences("athp", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            int ati = sp.getInt("ati", 0);
            // Advances the index in a cycle: 6 becomes 7 and wraps to 0, and with nothing saved it
            // starts from 0 and stores 1.
            ati++;
            if(ati > 6) ati = 0;
            editor.putInt("ati", ati);
            editor.commit();
        }
        catch(Exception e){}
        // The progress row is shown during the 300 ms before the restart; both ids must exist in
        // the activity's layout.
        activity.findViewById(R.id.running_circle_progress_rl).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.progress_spinner_tv).setVisibility(View.GONE);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // A new instance of the same class is started because a theme set on a running
                // activity does not restyle views already inflated; the fade replaces the default
                // transition.
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
                activity.startActivity(new Intent(activity, activity.getClass()));
                activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        }, 300);
    }
}
