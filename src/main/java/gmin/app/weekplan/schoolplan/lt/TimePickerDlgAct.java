/*
 * Runs a dialog-styled screen for choosing an hour and a minute from two scrolling columns of
 * buttons. onCreate reads the starting time, the bounds and the minute step from intent extras and
 * wires the OK button. onStart shows the header time and rebuilds both columns through
 * populatePickers, and onResume then waits briefly to highlight the preselected cells and scroll
 * them into view. Each click switches on one cell per column and updates the selection and header
 * through setSelectedTime. OK returns the chosen and starting values with the slot index as the
 * result.
 */
package gmin.app.weekplan.schoolplan.lt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import schedule.ui.ThemeUtil;
import schedule.ui.TimeFormatUtil;

import java.util.Calendar;

public class TimePickerDlgAct extends Activity {
    /**
     * Kept so the anonymous listeners and runnables below can reach the activity for views,
     * resources and theme lookups.
     */
    Activity activity = this;

    /**
     * Starting time as passed in, with -1 when the extra was absent; returned unchanged as fh and
     * fm.
     */
    private int originalHour = -1, originalMinute = -1;
    /**
     * Current choice, changed only through setSelectedTime; it starts equal to the original
     * values.
     */
    private int selectedHour = -1, selectedMinute = -1;
    /**
     * Index read from svi and echoed back under the same key; the OK button is wired only when
     * this and both time extras were supplied.
     */
    private int slotIndex = -1;
    /**
     * Gap between minute cells; with the default range 0 to 59 and step 5 the column holds the
     * twelve values 0, 5, up to 55.
     */
    private int minuteStep = 5;
    /**
     * Inclusive hour range for the left column, overridable by the dh and uh extras; dm and um do
     * the same for minutes.
     */
    private int minHour = 0, maxHour = 23;
    private int minMinute = 0, maxMinute = 59;


    /**
     * Rebuilds both columns from scratch: each column is cleared, then gets a blank cell, one cell
     * per value in range, and a closing blank cell.
     */
    private void populatePickers(final String weekday, final String key) {
        // begin layout related stuff

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // The same margin is applied to all four sides of every cell in both columns.
        layoutParams.topMargin = layoutParams.bottomMargin
                = activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin);
        layoutParams.leftMargin = layoutParams.rightMargin
                = activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin);

        ((LinearLayout) activity.findViewById(R.id.hr_ll)).removeAllViews();
        // Leading blank cell with value -1, outside the default ranges, so the onResume search
        // does not match it; it has no click listener.
        TimeCellButton hourBlank = new TimeCellButton(activity, -1);
        ThemeUtil.setTextStyle(activity, hourBlank, R.style.dataForm_labelStyle);
        hourBlank.setSingleLine();
        hourBlank.setText("");
        hourBlank.setBackgroundResource(R.drawable.timepicker_item_off_selector);
        hourBlank.setEms(6);
        ((LinearLayout) activity.findViewById(R.id.hr_ll)).addView(hourBlank, layoutParams);

        for (int i = minHour; i <= maxHour; i++) {
            TimeCellButton btn = new TimeCellButton(activity, i);
            ThemeUtil.setTextStyle(activity, btn, R.style.dataForm_labelStyle);
            btn.setSingleLine();
            btn.setTextColor(offTextColor);
            btn.setBackgroundResource(R.drawable.timepicker_item_off_selector);
            btn.setEms(6);
            String itemText;
            // In 12-hour mode 0 to 11 get am and 12 to 23 get pm, with 12 kept and higher hours
            // reduced by 12. For example, i = 15 shows "3  pm" and i = 0 shows "0  am".
            if (TimeFormatUtil.is24HourFormat(activity)) {
                itemText = ""+i;
            } else {
                if (i>11) {
                    if (i == 12)
                        itemText = ""+i  + "  pm";
                    else
                        itemText = ""+(i-12)  + "  pm";
                } else {
                    itemText = ""+i  + "  am";
                }
            }
            btn.setText(itemText);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // turn off all the others buttons from the radio group
                    for(int j=0; j<((LinearLayout) activity.findViewById(R.id.hr_ll)).getChildCount(); j++) {
                        if (((LinearLayout) activity.findViewById(R.id.hr_ll)).getChildAt(j) instanceof TimeCellButton) {
                            TimeCellButton bi = (TimeCellButton) ((LinearLayout) activity.findViewById(R.id.hr_ll)).getChildAt(j);
                            bi.setBackgroundResource(R.drawable.timepicker_item_off_selector);
                            bi.setTypeface(null, Typeface.NORMAL);
                            bi.setTextColor(offTextColor);
                        }
                    }
                    // After restyling, the column scrolls so the clicked cell sits one and a half
                    // cell heights below the top. For example, top 400 and height 60 give a scroll
                    // target of 400 - 90 = 310.
                    TimeCellButton cb =  (TimeCellButton) v;
                    cb.setBackgroundResource(ThemeUtil.resolveResourceId(activity, R.attr.timepickerItemOnBackground));
                    cb.setTypeface(null, Typeface.NORMAL);
                    cb.setTextColor(onTextColor);
                    // Only the hour changes here; the selected minute is kept and the header is
                    // redrawn with both.
                    setSelectedTime(cb.getValue(), 0); // set new value

                    ((ScrollView) activity.findViewById(R.id.hr_sv)).scrollTo(0, cb.getTop() - ((int) (cb.getHeight() * 1.5F)));

                }
            });
            ((LinearLayout) activity.findViewById(R.id.hr_ll)).addView(btn, layoutParams);
        }
        // Trailing blank cell with value 61, past the default hour and minute ranges, so it is not
        // matched as a selection.
        TimeCellButton hourBlank1 = new TimeCellButton(activity,61);
        ThemeUtil.setTextStyle(activity, hourBlank1, R.style.dataForm_labelStyle);
        hourBlank1.setSingleLine();
        hourBlank1.setText("");
        hourBlank1.setBackgroundResource(R.drawable.timepicker_item_off_selector);
        hourBlank1.setEms(6);
        ((LinearLayout) activity.findViewById(R.id.hr_ll)).addView(hourBlank1, layoutParams);

        ((LinearLayout) activity.findViewById(R.id.mins_ll)).removeAllViews();
        TimeCellButton minBlank = new TimeCellButton(activity,-1);
        ThemeUtil.setTextStyle(activity, minBlank, R.style.dataForm_labelStyle);
        minBlank.setSingleLine();
        minBlank.setText("");
        minBlank.setBackgroundResource(R.drawable.timepicker_item_off_selector);
        minBlank.setEms(6);
        ((LinearLayout) activity.findViewById(R.id.mins_ll)).addView(minBlank, layoutParams);
        // Values start at minMinute, step by minuteStep and stop at the last one not past
        // maxMinute. For example, 0 to 59 with step 15 gives 0, 15, 30 and 45.
        for (int i = minMinute; i <= maxMinute; i += minuteStep) {
            TimeCellButton btn = new TimeCellButton(activity,i);
            ThemeUtil.setTextStyle(activity, btn, R.style.dataForm_labelStyle);
            btn.setSingleLine();
            btn.setTextColor(offTextColor);
            btn.setBackgroundResource(R.drawable.timepicker_item_off_selector);
            btn.setEms(6);
            btn.setText("" + i);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // turn off all the others buttons from the radio group
                    for(int j=0; j<((LinearLayout) activity.findViewById(R.id.mins_ll)).getChildCount(); j++) {
                        if (((LinearLayout)  activity.findViewById(R.id.mins_ll)).getChildAt(j) instanceof TimeCellButton) {
                            TimeCellButton bi = (TimeCellButton)  ((LinearLayout)  activity.findViewById(R.id.mins_ll)).getChildAt(j);
                            bi.setBackgroundResource( R.drawable.timepicker_item_off_selector);
                            bi.setTypeface(null, Typeface.NORMAL);
                            bi.setTextColor(offTextColor);
                        }
                    }
                    TimeCellButton cb =  (TimeCellButton) v;
                    cb.setBackgroundResource( ThemeUtil.resolveResourceId(activity, R.attr.timepickerItemOnBackground));
                    cb.setTypeface(null, Typeface.NORMAL);
                    cb.setTextColor(onTextColor);
                    // Only the minute changes here; the restyling and the one-and-a-half-cell
                    // scroll match the hour column.
                    setSelectedTime(cb.getValue(), 1); // set new value
                    ((ScrollView) activity.findViewById(R.id.mins_sv)).scrollTo(0, cb.getTop() - ((int) (cb.getHeight() * 1.5F)));
                }
            });
            ((LinearLayout)  activity.findViewById(R.id.mins_ll)).addView(btn, layoutParams);
        }
        TimeCellButton minBlank1 = new TimeCellButton(activity,61);
        ThemeUtil.setTextStyle(activity, minBlank1, R.style.dataForm_labelStyle);
        minBlank1.setSingleLine();
        minBlank1.setText("");
        minBlank1.setBackgroundResource(R.drawable.timepicker_item_off_selector);
        minBlank1.setEms(6);
        ((LinearLayout) activity.findViewById(R.id.mins_ll)).addView(minBlank1, layoutParams);
        // end layout stuff

    }

    /**
     * Button that remembers the hour or minute it stands for, so clicks and the onResume search
     * read it back with getValue instead of parsing the label.
     */
    class TimeCellButton extends Button {
        private int value;
        public TimeCellButton(Context context, int value) {
            super(context);
            this.value = value;
        }
        public int getValue() { return value; }
    }

    /**
     * Static, so shared by every instance; onCreate resolves them from the theme before onStart
     * builds the cells that use them.
     */
    private static int offTextColor, onTextColor;

    /**
     * In 24-hour mode the helper's text is returned as is. Otherwise Calendar.AM_PM 0, the AM
     * case, replaces each "A" with "AM", and any other value replaces each "P" with "PM".
     */
    public static String formatTime(Context context, Calendar time) {
        if (TimeFormatUtil.is24HourFormat(context)) {
            return TimeFormatUtil.formatHourMinute(context, time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE));
        } else {
            if (time.get(Calendar.AM_PM)==0) // am
                return TimeFormatUtil.formatHourMinute(context, time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE)).replace("A", "AM");
            else
                return TimeFormatUtil.formatHourMinute(context, time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE)).replace("P", "PM");
        }
    }

    /**
     * hourOrMin 0 sets the hour, 1 sets the minute and anything else sets neither. The header
     * always shows the resulting time, built on today's date with seconds zeroed.
     */
    private void setSelectedTime(int value, int hourOrMin) {

        if (hourOrMin == 0)
            this.selectedHour = value;
        else if (hourOrMin == 1)
            this.selectedMinute = value;

        Calendar time = Calendar.getInstance();
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.HOUR_OF_DAY, this.selectedHour);
        time.set(Calendar.MINUTE, this.selectedMinute);

        ((TextView)activity.findViewById(R.id.hdr_time_tv)).setText(formatTime(activity, time));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme and both text colours are resolved before the layout is inflated and before
        // onStart builds any cell.
        ThemeUtil.applyDialogTheme(activity);
        offTextColor = ThemeUtil.resolveColor(activity, R.attr.timepickerItemOffTextColor);
        onTextColor = ThemeUtil.resolveColor(activity, R.attr.timepickerItemOnTextColor);

        // requestWindowFeature must run before setContentView, because the platform accepts window
        // features only before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.time_picker_dlg);

        // Each extra overrides its default only when present; h and m set both the original and
        // the selected value.
        if (getIntent().hasExtra("h")) this.originalHour = this.selectedHour = getIntent().getIntExtra("h", -1);
        if (getIntent().hasExtra("m")) this.originalMinute = this.selectedMinute = getIntent().getIntExtra("m", -1);
        if (getIntent().hasExtra("mg")) this.minuteStep = getIntent().getIntExtra("mg", 5);
        if (getIntent().hasExtra("dh")) this.minHour = getIntent().getIntExtra("dh", 0);
        if (getIntent().hasExtra("uh")) this.maxHour = getIntent().getIntExtra("uh", 23);
        if (getIntent().hasExtra("dm")) this.minMinute = getIntent().getIntExtra("dm", 0);
        if (getIntent().hasExtra("um")) this.maxMinute = getIntent().getIntExtra("um", 59);

        if (getIntent().hasExtra("svi")) this.slotIndex = getIntent().getIntExtra("svi", -1);
        // If any of h, m or svi is missing, the OK button gets no listener and no result is set.
        if (selectedHour != -1 && selectedMinute != -1 && slotIndex != -1) {

            // The header caption comes from tt, or is cleared when tt is absent.
            if (getIntent().hasExtra("tt")) ( (TextView)activity.findViewById(R.id.hdr_text_tv)).setText(getIntent().getStringExtra("tt"));
            else ( (TextView)activity.findViewById(R.id.hdr_text_tv)).setText("");

            (( ImageButton) activity.findViewById(R.id.dlg_ok_btn)).setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The result carries the slot index, the chosen h and m, and the starting
                    // values as fh and fm.
                    Intent data = new Intent();

                    data.putExtra("svi", slotIndex);
                    data.putExtra("h", selectedHour);
                    data.putExtra("m", selectedMinute);
                    data.putExtra("fh", originalHour);
                    data.putExtra("fm", originalMinute);

                    setResult(Activity.RESULT_OK, data);
                    finish();
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Posted 300 ms later so that the cells built in onStart have normally been laid out, and
        // getTop and getHeight hold real positions for the highlight and scroll.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                ((LinearLayout)  activity.findViewById(R.id.hr_ll)).invalidate();
                int scrollTargetY = -1;
                for(int j=0; j<((LinearLayout)  activity.findViewById(R.id.hr_ll)).getChildCount(); j++) {
                    if (((LinearLayout)  activity.findViewById(R.id.hr_ll)).getChildAt(j) instanceof TimeCellButton) {
                        TimeCellButton cb = (TimeCellButton) ((LinearLayout)  activity.findViewById(R.id.hr_ll)).getChildAt(j);
                        // The first cell whose value equals selectedHour is switched on and
                        // becomes the scroll target. If none matches, as for an hour outside the
                        // range, scrollTargetY stays -1 and the column does not scroll.
                        if (cb.getValue() == selectedHour) {
                            scrollTargetY = cb.getTop() - ((int) (cb.getHeight() * 1.5F));
                            cb.setBackgroundResource( ThemeUtil.resolveResourceId(activity, R.attr.timepickerItemOnBackground));
                            cb.setTypeface(null, Typeface.NORMAL);
                            cb.setTextColor(onTextColor);
                            cb.setPressed(false);
                            break;
                        }
                    }
                }
                if (scrollTargetY != -1)
                    ((ScrollView) activity.findViewById(R.id.hr_sv)).smoothScrollTo(0, scrollTargetY);
            }
        }, 300);

        // Same search for the minute column. A minute that is not on the step grid, such as 7 with
        // step 5, matches no cell and leaves the column unhighlighted and unscrolled.
        new Handler().postDelayed(new Runnable() {
            public void run() {

                ((LinearLayout)  activity.findViewById(R.id.hr_ll)).invalidate();
                int scrollTargetY = -1;
                for(int j=0; j<((LinearLayout)  activity.findViewById(R.id.mins_ll)).getChildCount(); j++) {
                    if (((LinearLayout)  activity.findViewById(R.id.mins_ll)).getChildAt(j) instanceof TimeCellButton) {
                        TimeCellButton cb = (TimeCellButton) ((LinearLayout)  activity.findViewById(R.id.mins_ll)).getChildAt(j);
                        if (cb.getValue() == selectedMinute) {
                            scrollTargetY = cb.getTop() - ((int) (cb.getHeight() * 1.5F));
                            cb.setBackgroundResource( ThemeUtil.resolveResourceId(activity, R.attr.timepickerItemOnBackground));
                            cb.setTypeface(null, Typeface.NORMAL);
                            cb.setTextColor(onTextColor);
                            break;
                        }
                    }
                }
                if (scrollTargetY != -1)
                    ((ScrollView) activity.findViewById(R.id.mins_sv)).smoothScrollTo(0, scrollTargetY);
            }
        }, 300);

    }

    @Override
    protected void onStart() {
        super.onStart();
        // The header first shows the passed-in time, then both columns are rebuilt.
        // populatePickers clears each column before filling it, so a repeated onStart does not
        // duplicate cells.
        setSelectedTime(selectedHour, 0);
        populatePickers("Sat","from_to_text");
    }
}
