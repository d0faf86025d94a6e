/*
 * Shows the to-do list as two aligned columns, check boxes on one side and text rows on the other,
 * and keeps it in sync with the task database. Each reload saves the filter choices, then runs a
 * background task that works out the date window, queries the tasks and builds the row views off
 * the main thread. Every change to the screen's layout is posted through mainHandler, and the
 * posts run in order: clear, add rows, hide the spinner. Ticking a box writes the done flag,
 * records a history entry and offers to delete the task. While the screen is visible, a helper
 * thread makes each row whose counter reads "0" pulse every 1500 ms.
 */
package gmin.app.weekplan.schoolplan.lt;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import gmin.app.weekplan.schoolplan.lt.history.DlgAddHistClosingComment;
import gmin.app.weekplan.schoolplan.lt.timeline.ActTimeLine;

import schedule.ui.DatabaseInitializer;
import schedule.ui.PopupDialogHelper;
import schedule.ui.TimeFormatUtil;
import schedule.ui.OptionsMenuPopup;
import schedule.ui.ThemeUtil;
import schedule.ui.ConfirmDialog;
import schedule.ui.TodoDao;
import schedule.ui.HistoryStore;
import schedule.ui.ScheduleDatabase;
import schedule.ui.ScheduleEntry;
import schedule.ui.ScheduleItemActions;

import java.util.ArrayList;
import java.util.Calendar;

public class ActToDoList extends Activity {
    /**
     * Theme colours are resolved once in onCreate. They are static, so every instance of the
     * screen shares the values from the most recent onCreate. The row builder and the check
     * listener read them to colour the counter, name, description and due-time cells.
     */
    static int dateTime_nettoColor;
    static int colord2;
    static int colord4;
    static int colord7;
    static int dueOrange;
    static int dueToday;
    static int taskName_nettoColor;
    static int dueNow;
    static int dueBehind;
    static int due_nettoColor;
    static int dueFarAway;
    static int oneWeekFarAway;
    static int twoWeekFarAway;
    static int threeMonthFarAway;
    static int taskDesc_nettoColor;

    /**
     * Request code for the timeline screen. onActivityResult only passes results to super, so no
     * result is acted on.
     */
    private final int timelineRequestCode = 23037;
    private Activity hostActivity = this;
    Handler mainHandler = null;
    RefreshThread refreshThread;

    private boolean launchedFromShortcut = false;
    /**
     * Display mode: 2 hides tasks marked done, 3 shows all tasks. It is restored from preferences
     * in onCreate and written back on every reload.
     */
    int viewFilter = 3;
    /**
     * Window code: 1 today, 2 about two days, 3 about a week, 4 about a month, 6 no limit. It
     * picks both the query bounds in loadTasks and the header icon.
     */
    int limitFilter = 6;
    /**
     * The window bounds in epoch milliseconds, set by loadTasks. For code 6 they are -1 and
     * Long.MAX_VALUE. Dated tasks outside them get no row.
     */
    long rangeStart;
    long rangeEnd;
    /**
     * Row id of the task most recently ticked by the user. The confirm dialog's OK deletes it. The
     * value is -1 when nothing is pending.
     */
    long pendingTaskId = -1;
    String prefsName = "tdp";
    String viewFilterKey = "vm";
    String limitFilterKey = "lm";
    /**
     * False while a posted runnable sets a box's state from the database, and true otherwise. The
     * check listener writes to the database only when this is true, so restoring saved states
     * never causes writes.
     */
    boolean suppressCheckListener = false;
    /**
     * Measured width of the last check box built, in pixels. It stays -1 until a list has been
     * built.
     */
    int rowMeasuredWidth = -1;

    /**
     * Sets a minimum width on each text row: screen width minus 1.5 times the check-box width. For
     * example, a 1080 px screen and a 64 px box give 1080 - 96 = 984 px. It does nothing until a
     * box has been measured, or when the result is 10 px or less. It runs on resume and on
     * configuration change so rows follow the new screen width.
     */
    private void applyRowMinWidth() {
        if (rowMeasuredWidth > 0) {
            int minWidth = (int) (ThemeUtil.getScreenWidth(hostActivity) - rowMeasuredWidth * 1.5f);
            if (minWidth > 10) {
                for (int i = 0; i < ((LinearLayout) hostActivity.findViewById(R.id.text_rows_ll)).getChildCount(); i++) {
                    View v = ((LinearLayout) hostActivity.findViewById(R.id.text_rows_ll)).getChildAt(i);
                    if (v instanceof LinearLayout) {
                        LinearLayout row = (LinearLayout) v;
                        if (minWidth > 10) row.setMinimumWidth(minWidth);
                    }
                }
            }
        }
    }

    /**
     * Stores one history entry stamped with the current time and the task's due time. It opens the
     * database only for the insert. It then opens the closing-comment screen for the new history
     * row, passing its id under "id" and mode 1 under "md".
     */
    private void logCompletedTask(long id, long dueTs, String group, String name, String item, String desc) {
        ContentValues values = new ContentValues();
        values.put(getString(R.string.tc_hist_complete_ts), System.currentTimeMillis());
        values.put(getString(R.string.tc_hist_td_due_ts), dueTs);
        values.put(getString(R.string.tc_hist_grp_name), group);
        values.put(getString(R.string.tc_hist_item_name), name);
        values.put(getString(R.string.tc_hist_item_desc), item);
        ScheduleDatabase db = new ScheduleDatabase(hostActivity);
        long histId = HistoryStore.insertHistory(values, hostActivity, db);
        db.close();
        Intent i = new Intent(hostActivity, DlgAddHistClosingComment.class);
        i.putExtra("id", histId);
        i.putExtra("md", 1);
        startActivity(i);
    }

    /**
     * Builds one row per task that passes the filters. Its caller is loadTasks, which runs on the
     * background task, so views are created here but only attached through mainHandler posts. Each
     * task gets a check-box wrapper in cb_rows_ll and a text row in text_rows_ll. Both use the
     * same height h, so the two columns line up row by row.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void buildTaskRows(ArrayList<ScheduleEntry> tasks, long rangeEnd, long todayStart) {
        LinearLayout.LayoutParams cell_layoutParams;
        cell_layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        cell_layoutParams.setMargins(0, 0, 0, 0);
        cell_layoutParams.gravity = Gravity.CENTER_VERTICAL;

        LinearLayout.LayoutParams checkBoxRow_layoutParams;
        int h = getResources().getDimensionPixelSize(R.dimen.edit_text_height);

        checkBoxRow_layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, h);
        checkBoxRow_layoutParams.setMargins(0, 0, 0, 0);
        checkBoxRow_layoutParams.gravity = Gravity.CENTER_VERTICAL;
        //
        LinearLayout.LayoutParams tableRow_layoutParams;
        tableRow_layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, h);
        tableRow_layoutParams.setMargins(0, 0, 0, 0);
        tableRow_layoutParams.gravity = Gravity.CENTER_VERTICAL;

        final int grayColor;
        grayColor = ThemeUtil.resolveColor(hostActivity, R.attr.textGrayColor);
        ThemeUtil.resolveResourceId(hostActivity, R.attr.formButtonBackground);

        // Queued before any row is added. Posts on one Handler run first in, first out, so the old
        // rows are removed before the new ones arrive.
        mainHandler.post(new Runnable() {
            public void run() {
                ((LinearLayout) findViewById(R.id.cb_rows_ll)).removeAllViews();

                ((LinearLayout) findViewById(R.id.cb_rows_ll)).setVisibility(View.VISIBLE);
                ((LinearLayout) findViewById(R.id.text_rows_ll)).removeAllViews();
            }
        });
        Calendar dueDate = Calendar.getInstance();

        // With no result list, the columns stay empty and only the spinner is hidden.
        if (tasks == null) {
            mainHandler.post(new Runnable() {
                public void run() {
                    ((RelativeLayout) findViewById(R.id.running_circle_progress_rl)).setVisibility(View.GONE);
                }
            });
            return;
        }

        Calendar today = Calendar.getInstance();
        dueDate = Calendar.getInstance();
        //
        int rowIndex = 0;
        int dueTaskStatusColor;
        final int checkBoxDrawableResId = ThemeUtil.resolveResourceId(hostActivity, R.attr.cb_custom);
        // For each task this works out the signed day distance from today, skips tasks that are
        // out of range, then builds the views and queues them for attachment.
        for (final ScheduleEntry oneTask : tasks) {
            long due = oneTask.getValues().getAsLong(hostActivity.getString(R.string.tc_td_due_ts));
            String print_date = null;
            // A due time of -1 means the task has no date. It shows no counter or time, and
            // dateDiffInt stays 0.
            if (due != -1) {
                dueDate.setTimeInMillis(due);
                print_date = TimeFormatUtil.formatCalendarTime(hostActivity, dueDate);
            } else {
                dueDate.setTimeInMillis(System.currentTimeMillis());
                dueDate.set(Calendar.SECOND, 0);
                dueDate.set(Calendar.MINUTE, 0);
                dueDate.set(Calendar.HOUR_OF_DAY, 0);
                print_date = "";
            }
            //
            dueDate.set(Calendar.SECOND, 0);//align to minute - for proper equalize(compare) working
            today.setTimeInMillis(todayStart);
            today.set(Calendar.SECOND, 0);//align to minute - for proper equalize(compare) working
            // Counts calendar-day steps, not 24-hour spans. todayStart is midnight plus 5 seconds,
            // so a task due at 09:00 today is "future" but matches on the first pass, giving 0. A
            // task due Wednesday 14:00 seen on Monday steps Monday, then Tuesday, then matches
            // Wednesday, giving +2. maxDaySteps stops the walk after 5371 steps, about 14.7 years.
            long dateDiffInt = 0;//-1 .. due yesterday
            long maxDaySteps = 5370;
            if (due != -1 && todayStart < due) {//due in future
                //
                do {
                    if (today.get(Calendar.YEAR) == dueDate.get(Calendar.YEAR)
                            && today.get(Calendar.MONTH) == dueDate.get(Calendar.MONTH)
                            && today.get(Calendar.DAY_OF_MONTH) == dueDate.get(Calendar.DAY_OF_MONTH)
                            ) {
                        break;
                    }
                    dateDiffInt++;
                    today.add(Calendar.DAY_OF_MONTH, 1);
                } while (dateDiffInt <= maxDaySteps);
            } else if (due != -1) {//due in the past
                //
                do {
                    // Walks backward one day at a time for past due times. A task due last
                    // Saturday, seen on Monday, gives -2. A task due at 00:00:00 today falls
                    // before todayStart but matches at once, giving 0.
                    if (today.get(Calendar.YEAR) == dueDate.get(Calendar.YEAR)
                            && today.get(Calendar.MONTH) == dueDate.get(Calendar.MONTH)
                            && today.get(Calendar.DAY_OF_MONTH) == dueDate.get(Calendar.DAY_OF_MONTH)
                            ) {
                        break;
                    }
                    dateDiffInt--;
                    today.add(Calendar.DAY_OF_MONTH, -1);
                } while (dateDiffInt >= -maxDaySteps);
            }
            // skip tasks outside the range, and done tasks when only open ones are shown
            if ((due != -1 && (due < this.rangeStart || due > rangeEnd))
                    || (viewFilter == 2 && oneTask.getValues().getAsInteger(hostActivity.getString(R.string.tc_td_isdone)) == 1)) {
                // A dated task is skipped when its due time falls outside [rangeStart, rangeEnd].
                // With view mode 2, a done task is skipped too. Undated tasks never fail the range
                // test.
                continue;
            }

            TextView dateTimeText = new TextView(hostActivity);
            final Button taskName_button = new Button(hostActivity);
            final TextView groupItemDesc_TextView = new TextView(hostActivity);
            final TextView dueDate_TextView = new TextView(hostActivity);
            ThemeUtil.setTextStyle(hostActivity, dateTimeText, R.style.dataForm_labelStyle);
            ThemeUtil.setTextStyle(hostActivity, taskName_button, R.style.dataForm_labelStyle);
            ThemeUtil.setTextStyle(hostActivity, groupItemDesc_TextView, R.style.dataForm_labelStyle);

            // The counter shows a sign only for future days, for example "+3", "-2" or "0".
            String dayCountText = dateDiffInt > 0 ? "+" : "";
            dayCountText += dateDiffInt;
            // The colour follows the day distance. Today is orange, or light purple for an undated
            // task. Past days use the d1 colour, tomorrow uses d4, and two or more days ahead use
            // r7.
            if (dateDiffInt == 0) {//to today is same
                dueTaskStatusColor = ThemeUtil.resolveColor(hostActivity, due != -1 ? R.attr.textOrangeColor : R.attr.textLightPurpleColor);
            } else if (dateDiffInt < 0) {
                dueTaskStatusColor = dateTime_nettoColor;
            } else if (dateDiffInt < 2) {
                dueTaskStatusColor = colord4;
            } else {
                dueTaskStatusColor = colord7;
            }
            dateTimeText.setTextColor(dueTaskStatusColor);
            if (due == -1) {//no date
                dateTimeText.setText("");
                dateTimeText.setVisibility(View.GONE);
            } else {
                // The "td0" content description is the marker the refresh thread looks for to
                // pulse the counter and row. Only dated tasks due today get it.
                if (dateDiffInt == 0) dateTimeText.setContentDescription("td0"); //enable animation
                dateTimeText.setText(dayCountText);
                dateTimeText.setMinEms(2);
            }
            dateTimeText.setMaxLines(1);
            dateTimeText.setEllipsize(TextUtils.TruncateAt.END);
            dateTimeText.setGravity(Gravity.CENTER);
            dateTimeText.setPadding(getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 0, getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 0);
            // The check box carries its task's row id, so the listener can update the right
            // database row.
            final TaskCheckBox cb = new TaskCheckBox(hostActivity.getApplicationContext(), oneTask.getRowId());
            cb.setGravity(Gravity.CENTER);
            cb.setPadding(0, 0, 0, 0);
            cb.setOnCheckedChangeListener(null);
            cb.setButtonDrawable(checkBoxDrawableResId);

            // Only the width is kept, for use in applyRowMinWidth and for the row minimum width
            // below.
            cb.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            rowMeasuredWidth = cb.getMeasuredWidth();

            // Restores the stored done state on the main thread. The flag is lowered around
            // setChecked so the listener restyles the row but does not write the same value back
            // to the database.
            mainHandler.post(new Runnable() {
                public void run() {
                    suppressCheckListener = false;
                    cb.setChecked(oneTask.getValues().getAsInteger(hostActivity.getString(R.string.tc_td_isdone)) != 0);
                    suppressCheckListener = true;
                }
            });
            // A final copy so the listener can restore the original counter colour when a task is
            // unticked.
            final int dueTaskStatusColor_local = dueTaskStatusColor;
            // Restyles the row on every change. It touches the database only for user clicks, when
            // suppressCheckListener is true.
            cb.setOnCheckedChangeListener(
                    new CompoundButton.OnCheckedChangeListener() {
                        // Called when the checked state of the row check box changes.
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            ContentValues values = new ContentValues();
                            // A ticked task is drawn gray at 0.75 alpha, and its counter stops
                            // pulsing.
                            if (isChecked) {
                                dateTimeText.setTextColor(grayColor);
                                dateTimeText.setContentDescription(null); //disable animation
                                taskName_button.setTextColor(grayColor);
                                groupItemDesc_TextView.setTextColor(grayColor);
                                dueDate_TextView.setTextColor(grayColor);
                                dateTimeText.setAlpha(0.75f);
                                taskName_button.setAlpha(0.75f);
                                groupItemDesc_TextView.setAlpha(0.75f);
                                dueDate_TextView.setAlpha(0.75f);
                                if (suppressCheckListener) {
                                    values.clear();
                                    values.put(hostActivity.getString(R.string.tc_td_isdone), 1);
                                    ScheduleDatabase db = new ScheduleDatabase(getApplicationContext());
                                    TodoDao.updateById(cb.getTaskId(), values, hostActivity, db);
                                    db.close();
                                    pendingTaskId = cb.taskId;
                                    // In this order: the done flag is saved, the task id is kept
                                    // for okCallback, the confirm dialog opens with the task name,
                                    // and a history entry is recorded with an empty group. If the
                                    // dialog is dismissed without OK, the task stays in the list
                                    // marked done.
                                    ConfirmDialog.showConfirmDialog(taskName_button
                                            , oneTask.getValues().getAsString(hostActivity.getString(R.string.tc_td_name))
                                            , okCallback, false);
                                    //
                                    logCompletedTask(oneTask.getRowId(), oneTask.getValues().getAsLong(getString(R.string.tc_td_due_ts))
                                            , ""
                                            , oneTask.getValues().getAsString(getString(R.string.tc_td_name))
                                            , oneTask.getValues().getAsString(getString(R.string.tc_td_desc))
                                            , "");
                                }
                            } else {
                                // Unticking restores the normal colours and full alpha. A "0"
                                // counter regains its pulse marker, and when user-driven, the done
                                // flag is cleared in the database.
                                dateTimeText.setTextColor(dueTaskStatusColor_local);
                                if (dateTimeText.getText().toString() != null
                                        && dateTimeText.getText().toString().trim().equals("0")) {
                                    dateTimeText.setContentDescription("td0"); //enable animation
                                }
                                taskName_button.setTextColor(taskName_nettoColor);
                                groupItemDesc_TextView.setTextColor(taskDesc_nettoColor);
                                dueDate_TextView.setTextColor(due_nettoColor);
                                dateTimeText.setAlpha(1.0f);
                                taskName_button.setAlpha(1.0f);
                                groupItemDesc_TextView.setAlpha(1.0f);
                                dueDate_TextView.setAlpha(1.0f);
                                if (suppressCheckListener) {
                                    values.clear();
                                    values.put(hostActivity.getString(R.string.tc_td_isdone), 0);
                                    ScheduleDatabase db = new ScheduleDatabase(getApplicationContext());
                                    TodoDao.updateById(cb.getTaskId(), values, hostActivity, db);
                                    db.close();
                                }
                            }
                        }
                    }
            );
            ThemeUtil.setTextStyle(hostActivity, dueDate_TextView, R.style.dialog_menu_item_style);

            // The due-time cell is filled only for dated tasks, and only those rows add it. With a
            // 24-hour clock its minimum width is 3 ems; with AM/PM it is 4.
            if (due != -1) {
                dueDate_TextView.setMinEms(TimeFormatUtil.is24HourFormat(hostActivity) ? 3 : 4);
                dueDate_TextView.setTextColor(due_nettoColor);
                dueDate_TextView.setMaxLines(1);
                dueDate_TextView.setText(print_date);
                dueDate_TextView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                dueDate_TextView.setPadding(getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 0
                        , getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 0);
            }
            //
            String taskName = oneTask.getValues().getAsString(hostActivity.getString(R.string.tc_td_name));
            String taskDesc = oneTask.getValues().getAsString(hostActivity.getString(R.string.tc_td_desc));
            // Line breaks are turned into spaces so the description fits on the row's single line.
            taskDesc = taskDesc.replace("\n", " ");
            // The length test uses the trimmed text, but the cut does not. For example, a
            // 50-character name becomes its first 40 characters plus " ...". A description over
            // 125 characters is cut to 120 in the same way.
            if (taskName.trim().length() > 45) {
                taskName = taskName.substring(0, 40) + " ...";
            }
            if (taskDesc.trim().length() > 125) {
                taskDesc = taskDesc.substring(0, 120) + " ...";
            }
            //
            taskName_button.setClickable(false);
            taskName_button.setBackgroundColor(0x112233);
            taskName_button.setTextColor(taskName_nettoColor);
            taskName_button.setText(taskName);
            taskName_button.setMaxLines(1);
            taskName_button.setEllipsize(TextUtils.TruncateAt.END);
            taskName_button.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            // Dated rows get twice the left padding before the name.
            taskName_button.setPadding(due != -1 ? getResources().getDimensionPixelSize(R.dimen.dialog_layout_padding) * 2 : getResources().getDimensionPixelSize(R.dimen.dialog_layout_padding) * 1, 0
                    , getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 0);
            //show alarm set marker
            if (oneTask.getValues().getAsInteger(getString(R.string.tc_td_isdone)) == 0
                    && oneTask.getValues().getAsLong(getString(R.string.tc_td_rmd_ts)) > 0) {
                // The bell icon appears only on open tasks whose reminder time is positive.
                taskName_button.setCompoundDrawablesWithIntrinsicBounds(ThemeUtil.resolveResourceId(hostActivity, R.attr.ic_tdrow_bell_ico)
                        , 0, 0, 0);
                taskName_button.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding) * 2);
            }

            groupItemDesc_TextView.setTextColor(taskDesc_nettoColor);
            groupItemDesc_TextView.setText(taskDesc);
            groupItemDesc_TextView.setMaxLines(1);
            groupItemDesc_TextView.setEllipsize(TextUtils.TruncateAt.END);
            groupItemDesc_TextView.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
            groupItemDesc_TextView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            groupItemDesc_TextView.setPadding(getResources().getDimensionPixelSize(R.dimen.dialog_layout_padding) * 2, 0
                    , getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), 0);
            //
            final CheckBox chb = new CheckBox(hostActivity);
            chb.setWidth(1);
            chb.setButtonDrawable(checkBoxDrawableResId);
            LinearLayout.LayoutParams checkBox_lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            checkBox_lp.gravity = Gravity.CENTER;
            checkBox_lp.setMargins(0, 0, getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 0);
            // A wrapper holding only the task's check box. It becomes one entry in the check-box
            // column.
            final LinearLayout checkBox_ll = new LinearLayout(hostActivity);
            checkBox_ll.setOrientation(LinearLayout.HORIZONTAL);
            checkBox_ll.setPadding(0, 0, 0, 0);
            checkBox_ll.addView(cb, checkBox_lp);
            //
            final LinearLayout tableRow = new LinearLayout(hostActivity);
            tableRow.setOrientation(LinearLayout.HORIZONTAL);

            // The same minimum-width rule as applyRowMinWidth, applied to each new row.
            if (rowMeasuredWidth > 10) {
                int usableWidth = (int) (ThemeUtil.getScreenWidth(hostActivity) - rowMeasuredWidth * 1.5f);
                if (usableWidth > 10) {
                    tableRow.setMinimumWidth(usableWidth);
                }
            }

            // Each row is tagged "tr_" plus its position among the shown rows, starting at 0.
            int thisRow = rowIndex++;
            tableRow.setContentDescription("tr_" + thisRow);
            // Handles taps itself instead of using a click listener. DOWN highlights the row and
            // pauses the pulse. CANCEL and UP restore the background and re-arm the pulse on an
            // unticked "0" row.
            tableRow.setOnTouchListener(new View.OnTouchListener() {
                long downTime;

                public boolean onTouch(View v, MotionEvent event) {
                    // Returning true for DOWN keeps the later UP and CANCEL events coming to this
                    // listener.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        downTime = System.currentTimeMillis();
                        dateTimeText.setContentDescription(null); //disable animation
                        tableRow.setBackgroundColor(0x55a9a9a9);
                    }
                    else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                        tableRow.setBackgroundColor(0xc0c0c0);
                        if (!cb.isChecked()) {
                            if (dateTimeText.getText().toString() != null
                                    && dateTimeText.getText().toString().trim().equals("0")) {
                                dateTimeText.setContentDescription("td0"); //enable animation
                            }
                        }
                    }
                    else if (event.getAction() == MotionEvent.ACTION_UP) {
                        tableRow.setBackgroundColor(0xc0c0c0);
                        if (!cb.isChecked()) {
                            if (dateTimeText.getText().toString() != null
                                    && dateTimeText.getText().toString().trim().equals("0")) {
                                dateTimeText.setContentDescription("td0"); //enable animation
                            }
                        }
                        // Only presses lasting 20 to 500 ms open the editor. A 300 ms tap opens
                        // it; a 600 ms hold or a 10 ms touch does not.
                        if (System.currentTimeMillis() - downTime < 20) {
                            return false;
                        } else if (System.currentTimeMillis() - downTime > 500) {
                            return false;
                        }
                        // Opens the editor for this task by its row id.
                        Intent i = new Intent(hostActivity, ActEditToDoEntry.class);
                        // pass the task id to the editor
                        i.putExtra("id", oneTask.getRowId());
                        startActivity(i);
                    }
                    return true;
                }
            });
            tableRow.setPadding(0, getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), 0, 0);
            tableRow.setGravity(Gravity.CENTER_VERTICAL);
            // Applies the done styling again on the main thread, then attaches both halves of the
            // row. This happens after the post that clears the columns, and before the final post
            // that hides the spinner.
            mainHandler.post(new Runnable() {//still check for the alpha value
                public void run() {
                    float alpha;
                    int isDone = oneTask.getValues().getAsInteger(hostActivity.getString(R.string.tc_td_isdone));
                    if (isDone == 1) {
                        alpha = 0.75f;
                        dateTimeText.setTextColor(grayColor);
                        taskName_button.setTextColor(grayColor);
                        groupItemDesc_TextView.setTextColor(grayColor);
                        dueDate_TextView.setTextColor(grayColor);
                    } else {
                        alpha = 1.0f;
                    }
                    dateTimeText.setAlpha(alpha);
                    taskName_button.setAlpha(alpha);
                    groupItemDesc_TextView.setAlpha(alpha);
                    dueDate_TextView.setAlpha(alpha);
                    
                    ((LinearLayout) findViewById(R.id.cb_rows_ll)).addView(checkBox_ll, checkBoxRow_layoutParams);

                    // Cells go left to right: day counter, due time (dated only), name,
                    // description.
                    tableRow.addView(dateTimeText, cell_layoutParams);
                    if (due != -1) tableRow.addView(dueDate_TextView, cell_layoutParams);
                    tableRow.addView(taskName_button, cell_layoutParams);
                    tableRow.addView(groupItemDesc_TextView, cell_layoutParams);
                    //
                    tableRow.setBackgroundResource(R.drawable.td_row_selector);
                    ((LinearLayout) findViewById(R.id.text_rows_ll)).addView(tableRow, tableRow_layoutParams);

                    ((LinearLayout) findViewById(R.id.text_rows_ll)).invalidate();
                }
            });
        }
        //
        mainHandler.post(new Runnable() {
            // The last post queued by the build, so the spinner disappears only after every row
            // post has run.
            public void run() {
                ((RelativeLayout) findViewById(R.id.running_circle_progress_rl)).setVisibility(View.GONE);
            }
        });
    }

    /**
     * Handles choices from the options popup and its two sub-menus. msg.arg1 holds the view id
     * that was picked. Every filter choice updates a field and reloads, which also saves the
     * choice.
     */
    final Handler.Callback menuCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            int muId = msg.arg1;
            Intent intent;
            switch (muId) {
                // Opens the display-mode sub-menu, anchored to the menu button. Its answers come
                // back through this same callback.
                case R.id.what2show_btn:
                    PopupDialogHelper.showPopupMenu(hostActivity
                            , menuCallback
                            , R.layout.todo_what_dlg
                            , new int[]{
                                    R.id.what_open_only
                                    , R.id.what_all
                            }
                            , hostActivity.getString(R.string.text_Data)
                            , findViewById(R.id.menu_btn));
                    return true;

                // The open-only and all choices set viewFilter to 2 and 3.
                case R.id.what_open_only:
                    viewFilter = 2;
                    reloadList();
                    return true;

                case R.id.what_all:
                    viewFilter = 3;
                    reloadList();
                    return true;


                // Opens the window sub-menu. Its five choices map to limitFilter codes 1, 2, 3, 4
                // and 6.
                case R.id.listLength_btn:
                    PopupDialogHelper.showPopupMenu(hostActivity
                            , menuCallback
                            , R.layout.todo_limit_dlg
                            , new int[]{
                                    R.id.limit_today
                                    , R.id.limit_in2days
                                    , R.id.limit_in7days
                                    , R.id.limit_inMonth
                                    , R.id.limit_all}
                            , hostActivity.getString(R.string.text_Limit)
                            , findViewById(R.id.menu_btn));
                    return true;

                case R.id.limit_today:
                    limitFilter = 1;
                    reloadList();
                    return true;

                case R.id.limit_in2days:
                    limitFilter = 2;
                    reloadList();
                    return true;

                case R.id.limit_in7days:
                    limitFilter = 3;
                    reloadList();
                    return true;

                case R.id.limit_inMonth:
                    limitFilter = 4;
                    reloadList();
                    return true;

                case R.id.limit_all:
                    limitFilter = 6;
                    reloadList();
                    return true;

                // Request code 14564 is not handled in onActivityResult. The order is picked up by
                // the reload in onResume.
                case R.id.todoOrder_btn:
                    intent = new Intent(getApplicationContext(), ActSetTodoListOrder.class);
                    startActivityForResult(intent, 14564);
                    return true;

                case R.id.act_opt_history:
                    intent = new Intent(hostActivity, ActTimeLine.class);
                    startActivityForResult(intent, timelineRequestCode);
                    return true;
            }
            return true;
        }
    };

    /**
     * Sets up the theme, the colour cache, the saved filters and the buttons. The list itself is
     * first loaded in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Prepares the database before any query.
        new DatabaseInitializer(hostActivity).initialize("en");

        // The theme is applied before colours are resolved and before the layout is inflated, so
        // both use its attributes.
        ThemeUtil.applyTheme(hostActivity);
        dateTime_nettoColor = ThemeUtil.resolveColor(hostActivity, R.attr.textColor_d1);
        colord2 = ThemeUtil.resolveColor(hostActivity, R.attr.textColor_d2);
        colord4 = ThemeUtil.resolveColor(hostActivity, R.attr.textColor_d4);
        colord7 = ThemeUtil.resolveColor(hostActivity, R.attr.textColor_r7);
        dueOrange = ThemeUtil.resolveColor(hostActivity, R.attr.textOrangeColor);
        dueToday = ThemeUtil.resolveColor(hostActivity, R.attr.textLightPurpleColor);
        taskName_nettoColor = ThemeUtil.resolveColor(hostActivity, R.attr.textWhiteColor);
        dueNow = ThemeUtil.resolveColor(hostActivity, R.attr.textOrangeColor);
        dueBehind = ThemeUtil.resolveColor(hostActivity, R.attr.textColor_r1);
        due_nettoColor = ThemeUtil.resolveColor(hostActivity, R.attr.textColor_r2);
        dueFarAway = ThemeUtil.resolveColor(hostActivity, R.attr.textColor_r3);
        oneWeekFarAway = ThemeUtil.resolveColor(hostActivity, R.attr.textColor_r4);
        twoWeekFarAway = ThemeUtil.resolveColor(hostActivity, R.attr.textColor_r5);
        threeMonthFarAway = ThemeUtil.resolveColor(hostActivity, R.attr.textColor_r6);
        taskDesc_nettoColor = ThemeUtil.resolveColor(hostActivity, R.attr.textColor_trd);
        // Android accepts this request only before setContentView, so the order of these two lines
        // matters.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.todo_tasks_act);
        Intent intent = getIntent();
        // A launch with "scs" = 1 turns off the pulse thread in onResume.
        if (intent != null && intent.getIntExtra("scs", 0) == 1) {
            launchedFromShortcut = true;
        }
        mainHandler = new Handler();
        suppressCheckListener = false;
        // Defaults are 3 (show all) and 6 (no limit). Any error reading the preferences leaves
        // those defaults in place.
        try {
            SharedPreferences prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            viewFilter = prefs.getInt(viewFilterKey, 3);
            limitFilter = prefs.getInt(limitFilterKey, 6);
        } catch (Exception e) {
        }

        findViewById(R.id.refresh_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reloadList();
            }
        });

        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent resultIntent = new Intent();
                setResult(RESULT_CANCELED, resultIntent);
                finish();
            }
        });

        findViewById(R.id.create_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(hostActivity, ActEditToDoEntry.class);
                startActivity(i);
            }
        });

        findViewById(R.id.menu_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new OptionsMenuPopup().show(hostActivity, menuCallback);
            }
        });

        // The footer menu is set up after the layout it attaches to has been inflated.
        footerMenu = new ScheduleItemActions();
        footerMenu.initFooterMenu(hostActivity);
    }

    private ScheduleItemActions footerMenu;


    /**
     * Returns false so the system menu never shows. The popup opens instead.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // show the app's own popup menu instead of the system one
        new OptionsMenuPopup().show(hostActivity, menuCallback);
        return false;
    }

    /**
     * Gets the confirm dialog's result after a task is ticked. Only the OK button id acts. It
     * deletes the pending task, clears the id and reloads. Any other button leaves the task in
     * place, marked done.
     */
    Handler.Callback okCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            int muId = msg.arg1;
            switch (muId) {
                case R.id.ok_btn://accepted: remove the done task
                    if (pendingTaskId != -1) {
                        ScheduleDatabase schedDb = new ScheduleDatabase(getApplicationContext());
                        TodoDao.deleteById(pendingTaskId, hostActivity, schedDb);
                        schedDb.close();
                    }
                    pendingTaskId = -1;
                    reloadList();
                    break;
            }
            return false;
        }
    };

    /**
     * Sets rangeEnd to the picked day at 23:58:00 plus one week. A picked year outside 1971 to
     * 2100 leaves rangeEnd unchanged.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            if (year >= 1971 && year <= 2100) {
                Calendar date = Calendar.getInstance();
                date.set(Calendar.YEAR, year);
                date.set(Calendar.MONTH, month);
                date.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                date.set(Calendar.SECOND, 0);
                date.set(Calendar.MINUTE, 58);
                date.set(Calendar.HOUR_OF_DAY, 23);
                date.add(Calendar.WEEK_OF_YEAR, 1);
                rangeEnd = date.getTimeInMillis();
            }
        }
    };

    /**
     * Runs loadTasks on a background thread. Because of that, buildTaskRows must route every view
     * change through mainHandler.
     */
    class LoadTasksTask extends AsyncTask<Void, Void, Integer> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Integer doInBackground(Void... args) {
            loadTasks();
            return 1;
        }

        @Override
        protected void onPostExecute(Integer status) {
        }
    }

    /**
     * Works out the window from limitFilter, queries the tasks with mode 0, and hands them to
     * buildTaskRows with today's midnight-plus-5-seconds start.
     */
    private void loadTasks() {
        Calendar date = Calendar.getInstance();
        // startTime is today 00:00:05. It is the anchor for both bounds and for the day counting
        // in buildTaskRows.
        date.set(Calendar.SECOND, 5);//in this minute..
        date.set(Calendar.HOUR_OF_DAY, 0);
        date.set(Calendar.MINUTE, 0);
        long startTime = date.getTimeInMillis();
        Calendar dueDate = Calendar.getInstance();
        //
        dueDate.set(Calendar.SECOND, 1);
        dueDate.setTimeInMillis(startTime);
        dueDate.set(Calendar.SECOND, 1);
        dueDate.set(Calendar.MINUTE, 0);
        dueDate.set(Calendar.HOUR_OF_DAY, 0);
        // The start bound is today 00:00:01, moved back by 0 days (code 1), 1 day (code 2), 6 days
        // (code 3) or 1 month (code 4). For example, code 3 on the 10th gives the 4th at 00:00:01.
        if (limitFilter == 1) dueDate.add(Calendar.DATE, 0);
        else if (limitFilter == 2) dueDate.add(Calendar.DATE, -1);
        else if (limitFilter == 3) dueDate.add(Calendar.DATE, -1 * 6);
        else if (limitFilter == 4) dueDate.add(Calendar.MONTH, -1);
        long rangeStart = dueDate.getTimeInMillis();
        this.rangeStart = rangeStart;
        // Code 6 opens the lower bound to -1. Any code not listed here leaves the start at today
        // 00:00:01.
        if (limitFilter == 6) {
            this.rangeStart = -1;
            rangeStart = -1;
        }
        //
        dueDate.setTimeInMillis(startTime);
        dueDate.set(Calendar.SECOND, 1);
        dueDate.set(Calendar.MINUTE, 0);
        dueDate.set(Calendar.HOUR_OF_DAY, 0);
        // The end bound is today 00:00:01 plus 1, 2 or 7 days, or 1 month. Code 3 on the 10th ends
        // on the 17th at 00:00:01.
        if (limitFilter == 1) dueDate.add(Calendar.DATE, 1);
        else if (limitFilter == 2) dueDate.add(Calendar.DATE, 2);
        else if (limitFilter == 3) dueDate.add(Calendar.DATE, 7);
        else if (limitFilter == 4) dueDate.add(Calendar.MONTH, 1);
        long rangeEnd = dueDate.getTimeInMillis();
        this.rangeEnd = rangeEnd;
        if (limitFilter == 6) {
            this.rangeEnd = Long.MAX_VALUE;
            rangeEnd = Long.MAX_VALUE;
        }
        //
        ScheduleDatabase schedulerDb = new ScheduleDatabase(getApplicationContext());
        // The database is opened only for the query. Building the rows then continues on this same
        // background thread.
        ArrayList<ScheduleEntry> data = TodoDao.queryByMode(rangeStart, rangeEnd, hostActivity, schedulerDb, 0);
        schedulerDb.close();
        buildTaskRows(data, rangeEnd, startTime);
    }

    /**
     * Sets rangeEnd, saves and shows the filters, shows the spinner, then starts a new load. It is
     * called on resume, from the refresh button, after each filter choice and after a confirmed
     * delete.
     */
    private void reloadList() {
        updateDueLimit();
        saveAndShowFilters();
        mainHandler.post(new Runnable() {
            public void run() {
                ((RelativeLayout) findViewById(R.id.running_circle_progress_rl)).setVisibility(View.VISIBLE);
            }
        });

        // A new task is made on each call, because an AsyncTask runs only once.
        LoadTasksTask loadTask = new LoadTasksTask();
        loadTask.execute();
    }

    /**
     * Saves both filter codes, then updates the two header icons to match them.
     */
    private void saveAndShowFilters() {
        //
        try {
            // commit writes the preferences at once. Errors are ignored, so a failed save still
            // leaves the icons updated.
            SharedPreferences.Editor prefEditor = getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
            prefEditor.putInt(viewFilterKey, viewFilter);
            prefEditor.putInt(limitFilterKey, limitFilter);
            prefEditor.commit();
        } catch (Exception e) {
        }
        //
        if (viewFilter == 2) ((ImageView) findViewById(R.id.hdr_ico_viewdone)).setImageResource(R.drawable.ic_tdl_notdoneonly);
        else ((ImageView) findViewById(R.id.hdr_ico_viewdone)).setImageResource(R.drawable.ic_tdl_withdone);
        //
        if (limitFilter == 1) ((ImageView) findViewById(R.id.hdr_ico_limit)).setImageResource(R.drawable.ic_listlen_0d);
        else if (limitFilter == 2) ((ImageView) findViewById(R.id.hdr_ico_limit)).setImageResource(ThemeUtil.resolveResourceId(hostActivity, R.attr.ic_listlen_2d_drawable));
        else if (limitFilter == 3) ((ImageView) findViewById(R.id.hdr_ico_limit)).setImageResource(ThemeUtil.resolveResourceId(hostActivity, R.attr.ic_listlen_7d_drawable));
        else if (limitFilter == 4) ((ImageView) findViewById(R.id.hdr_ico_limit)).setImageResource(ThemeUtil.resolveResourceId(hostActivity, R.attr.ic_listlen_30d_drawable));
        else if (limitFilter == 6) ((ImageView) findViewById(R.id.hdr_ico_limit)).setImageResource(ThemeUtil.resolveResourceId(hostActivity, R.attr.ic_listlen_all_drawable));
    }

    /**
     * Sets rangeEnd to 23:58 today, or 1 day, 7 days or 1 month later, for codes 1 to 4. For code
     * 6 or any other value it returns and leaves rangeEnd unchanged. loadTasks then sets rangeEnd
     * again from its own rule.
     */
    private void updateDueLimit() {
        Calendar date = Calendar.getInstance();
        date.set(Calendar.SECOND, 0);
        date.set(Calendar.MINUTE, 58);
        date.set(Calendar.HOUR_OF_DAY, 23);
        if (limitFilter == 1) ;
        else if (limitFilter == 2) date.add(Calendar.DATE, 1);
        else if (limitFilter == 3) date.add(Calendar.DATE, 7);
        else if (limitFilter == 4) date.add(Calendar.MONTH, 1);
        else return;
        rangeEnd = date.getTimeInMillis();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Row minimum widths depend on the screen width, so they are recomputed after rotation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyRowMinWidth();
    }

    
    /**
     * Asks the pulse thread to end. It checks the flag at the top of each loop, so it stops within
     * about one 1500 ms sleep.
     */
    @Override
    protected void onPause() {
        if (refreshThread != null) {
            try {
                refreshThread.stopRequested = true;
            } catch (Exception ie) {
            }
        }
        super.onPause();
    }
    
    @Override
    protected void onDestroy() {
        if (refreshThread != null) {
            try {
                refreshThread.stopRequested = true;
            } catch (Exception ie) {
            }
        }
        super.onDestroy();
    }

    /**
     * Reloads the list on every return to the screen, so edits made elsewhere show up. The width
     * pass here applies to the rows already on screen; rows from this reload get their width while
     * being built.
     */
    @Override
    protected void onResume() {
        super.onResume();
        reloadList();
        applyRowMinWidth();
        //
        if (!launchedFromShortcut) {
            // While the screen is visible, this loop restarts the pulse animation on every "td0"
            // counter every 1500 ms. It ends once its own thread asks to stop. A new thread is
            // made on each resume, and the old one was asked to stop in onPause.
            refreshThread = new RefreshThread(new Runnable() {
                public void run() {
                    while (true) {
                        // The loop reads the flags on the thread that runs it, which is the
                        // RefreshThread that owns this runnable.
                        RefreshThread thread = (RefreshThread) Thread.currentThread();
                        if (thread.stopRequested) {
                            return;
                        }
                        if (thread.isRunning() == true) {
                            mainHandler.post(new Runnable() {
                                public void run() {
                                    Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.todo_today_anim_fo3);
                                    for (int i = 0; i < ((LinearLayout) findViewById(R.id.text_rows_ll)).getChildCount(); i++) {//rows
                                        View v = ((LinearLayout) findViewById(R.id.text_rows_ll)).getChildAt(i);
                                        if (v instanceof LinearLayout) {
                                            LinearLayout row = (LinearLayout) v;
                                            for (int j = 0; j < row.getChildCount(); j++) {//cols
                                                View vv = row.getChildAt(j);
                                                if (vv instanceof TextView) {
                                                    TextView tv = (TextView) vv;
                                                    // Clearing every TextView's animation first stops
                                                    // leftovers from the last pass. Only rows still
                                                    // marked "td0" start again.
                                                    tv.setAnimation(null);
                                                    if (tv.getContentDescription() != null
                                                            && tv.getContentDescription().equals("td0")) {
                                                        // One loaded Animation is shared by every marked
                                                        // counter in the pass. A colour animator is started
                                                        // on the whole row.
                                                        tv.startAnimation(anim);
                                                        AnimatorSet set = (AnimatorSet) AnimatorInflater.loadAnimator(hostActivity
                                                                , R.animator.todo_today_anim_color);
                                                        set.setTarget(row);
                                                        set.start();
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            });
                        }
                        try {
                            // Sets the 1500 ms pulse period. An interrupted sleep goes straight to
                            // the next check of the stop flag.
                            Thread.sleep(1500);
                        } catch (Exception ie) {
                        }
                    }
                }
            });
            refreshThread.setRunning(true);
            refreshThread.start();
        }
    }

    /**
     * A Thread that carries its own stop flag and running flag, which the pulse loop reads.
     */
    class RefreshThread extends Thread {
        /**
         * Set by onPause and onDestroy. Once true, the loop returns.
         */
        private boolean stopRequested = false;
        private boolean running = false;

        RefreshThread(Runnable r) {
            super(r);
        }

        /**
         * The loop posts pulses only while this is true. onResume sets it before starting the
         * thread.
         */
        public boolean isRunning() {
            return (running);
        }

        public void setRunning(boolean status) {
            this.running = status;
        }
    }

    /**
     * On each start, writes false under "alen" in the preferences file named after the package.
     */
    @Override
    protected void onStart() {
        super.onStart();
        SharedPreferences prefs = getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("alen", false);
        editor.commit();
    }

    /**
     * A plain check box that also holds the row id of the task it controls.
     */
    class TaskCheckBox extends CheckBox {
        private long taskId;

        public TaskCheckBox(Context context, long taskId) {
            super(context);
            this.taskId = taskId;
        }

        public long getTaskId() {
            return this.taskId;
        }
    }
}
