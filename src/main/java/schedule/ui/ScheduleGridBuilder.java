/*
 * Fills a grid with schedule cells. buildDateButtons adds seven weekday header columns from today
 * on. buildSchedule reads the records for a display mode, merges neighbours that share a start
 * time into seven per-weekday slots, and hands each group to addScheduleRow. That method adds a
 * time label to the left bar and a row of seven cells that also starts at today, so the day order
 * matches the headers. Views are built on the calling thread, but each change to on-screen
 * containers is posted to the UI handler, which runs posts in order, so clears posted first
 * precede the rows.
 */
package schedule.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import gmin.app.weekplan.schoolplan.lt.ActEditScheduleItem;
import gmin.app.weekplan.schoolplan.lt.R;

import java.util.Calendar;
import java.util.Locale;

public class ScheduleGridBuilder {

    /**
     * Expects slots indexed Sunday 0 to Saturday 6, as buildSchedule fills them, and hrmm as the
     * group's start time. rowLayout receives the cells and is itself posted into schedule_rows_tl
     * after them.
     */
    private static void addScheduleRow(final int displayMode,
            final Activity activity, final DbHelper dbHelper,
            Handler mHandlerUi, final int dateBtnWidth, final int apButtonHeight,
            final ScheduleSlot[] slots, final int hrmm, LinearLayout rowLayout,
            LinearLayout.LayoutParams apButtonLayout,
            LinearLayout.LayoutParams emptyDayLayout,
            LinearLayout.LayoutParams timeLeftBarLayout) {

        final Button timeLabel = new Button(activity);
        ThemeUtil.setTextStyle(activity, timeLabel, R.style.dataForm_labelStyle);
        timeLabel.setBackgroundColor(0x112233);
        timeLabel.setTextColor(ThemeUtil.resolveColor(activity, R.attr.textWhiteColor));
        timeLabel.setTypeface(null, Typeface.NORMAL);
        timeLabel.setSingleLine();
        timeLabel.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        // Labels are display-only: clicking is turned off, and the single line is ellipsized at
        // the end when the time is wider than the column.
        timeLabel.setClickable(false);
        timeLabel.setEllipsize(TextUtils.TruncateAt.END);
        timeLabel.setPadding(0, 0, activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
                0);
        timeLabel.setText(TimeFormatUtil.formatTimeCode(activity, hrmm));

        // Determine which days of the week are active for this time slot
        final int[] daySlotPresent = {
                0, // Sunday
                0, // Monday
                0, // Tuesday
                0, // Wednesday
                0, // Thursday
                0, // Friday
                0  // Saturday
        };

        // A day counts as present when its slot holds a profile id other than -1. Only the
        // empty-cell long-press reads these flags.
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] != null) {
                if (slots[i].profileId != -1) {
                    daySlotPresent[i] = 1;
                }
            }
        }

        // The label is posted before the row's cells and the row, so the left bar gets one label
        // per row, in the same order as the rows.
        mHandlerUi.post(new Runnable() {
            public void run() {
                LinearLayout leftBarLayout = (LinearLayout) activity
                        .findViewById(R.id.empl_left_bar_ll);
                leftBarLayout.addView(timeLabel, timeLeftBarLayout);
            }
        });

        // Cells start at today's weekday and wrap, matching the header columns from
        // buildDateButtons, which also start at today. If toWeekIndex gives 3, the order is 3, 4,
        // 5, 6, 0, 1, 2.
        Calendar rightNow = Calendar.getInstance();
        rightNow.set(Calendar.SECOND, 0);
        rightNow.set(Calendar.MINUTE, 0);
        rightNow.set(Calendar.HOUR_OF_DAY, 12);

        int dayIndex = TimeFormatUtil.toWeekIndex(rightNow.get(Calendar.DAY_OF_WEEK));

        for (int i = 0; i < 7; i++) {

            long entryId = -1;

            if (slots[dayIndex] != null) {
                entryId = slots[dayIndex].id;
            }

            // A slot is drawn as a record only when it is present and its id is not -1; otherwise
            // an empty cell is drawn.
            if (slots[dayIndex] != null && entryId != -1) {

                final ScheduleCellView apButton;
                boolean alarmToggle = false;
                // An alarm time of -1 means no alarm, so the cell's alarm toggle stays off.
                if (-1 != slots[dayIndex].alarmHourMinute) {
                    alarmToggle = true;
                }

                String titleText = null;
                // Titles are resolved only for mode 0 (groups); other modes pass a null title.
                if (displayMode == 0)
                    titleText = resolveRowTitle(activity, dbHelper, entryId,
                            slots[dayIndex].profileId);

                int bgSelectorId = R.drawable.absence_cal_cell_emp_off_selector;

                // The cell shows the slot's colors, the resolved title (null outside mode 0) and
                // the alarm toggle, sized by the given width and height.
                apButton = new ScheduleCellView(activity, slots[dayIndex].id,
                        dateBtnWidth, apButtonHeight,
                        slots[dayIndex].color, slots[dayIndex].secondaryColor, bgSelectorId, titleText,
                        alarmToggle, displayMode);
                // For day 3 and start time 830, this gives "sd3_830".
                apButton.setContentDescription("sd" + dayIndex + "_" + slots[dayIndex].hourMinute);
                apButton.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent motionEvent) {
                        // ACTION_DOWN highlights every cell of this record in the row, and any
                        // later action, such as move, up or cancel, clears it. Returning false
                        // passes the event on to the view's own touch handling.
                        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                            highlightEntry(apButton.getDbID(), rowLayout, true);
                        else
                            highlightEntry(apButton.getDbID(), rowLayout, false);
                        return false;
                    }
                });
                // Final copy of the record id, captured by both listeners below.
                final long entryIdCopy = slots[dayIndex].id;
                apButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {

                        // A click hands the record id to ScheduleItemActions.fillFooter.
                        ScheduleItemActions.fillFooter(activity, entryIdCopy);
                    }
                });

                apButton.setOnLongClickListener(new View.OnLongClickListener() {

                    public boolean onLongClick(View v) {
                        Intent intent = new Intent(activity, ActEditScheduleItem.class);
                        // The editor receives the record id as "id" and the display mode as
                        // "isav". Request code 19392 is shared with the empty-cell path below.
                        intent.putExtra("id", entryIdCopy);
                        intent.putExtra("isav", displayMode);
                        activity.startActivityForResult(intent, 19392);
                        // Returning false leaves the long press unconsumed.
                        return false;
                    }
                });

                // Each cell is posted on its own in the loop's today-first order, so the row fills
                // in the header order.
                mHandlerUi.post(new Runnable() {
                    public void run() {
                        rowLayout.addView(apButton, emptyDayLayout);
                    }
                });

            } else { // empty time slot (emp & cal)

                // An empty cell reuses the cell layout params, so it takes the same width and
                // margins as a filled one.
                LinearLayout emptyDayLayout_ll = new LinearLayout(activity);
                emptyDayLayout_ll.setLayoutParams(emptyDayLayout);
                emptyDayLayout_ll
                        .setBackgroundResource(R.drawable.absence_cal_cell_co_inserv_selector);

                emptyDayLayout_ll.setOnLongClickListener(new View.OnLongClickListener() {

                    public boolean onLongClick(View v) {
                        Intent intent = new Intent(activity, ActEditScheduleItem.class);
                        // A new record is prefilled with this row's time and, through the flags
                        // below, with the weekdays already taken at this time. With Monday and
                        // Wednesday filled, only "bmo" and "bwe" are sent.
                        intent.putExtra("hm", hrmm);
                        intent.putExtra("isav", displayMode);

                        if (daySlotPresent[0] == 1)
                            intent.putExtra("bsu", 1);
                        if (daySlotPresent[1] == 1)
                            intent.putExtra("bmo", 1);
                        if (daySlotPresent[2] == 1)
                            intent.putExtra("btu", 1);
                        if (daySlotPresent[3] == 1)
                            intent.putExtra("bwe", 1);
                        if (daySlotPresent[4] == 1)
                            intent.putExtra("bth", 1);
                        if (daySlotPresent[5] == 1)
                            intent.putExtra("bfr", 1);
                        if (daySlotPresent[6] == 1)
                            intent.putExtra("bsa", 1);

                        activity.startActivityForResult(intent, 19392);
                        return false;
                    }
                });

                mHandlerUi.post(new Runnable() {
                    public void run() {
                        rowLayout.addView(emptyDayLayout_ll, emptyDayLayout);
                    }
                });
            }

            // Wraps from Saturday back to Sunday, so exactly seven cells are added.
            if (dayIndex < 6)
                dayIndex++;
            else
                dayIndex = 0;
        }

        // The row goes into schedule_rows_tl after all its cells were posted, so it is complete
        // when shown.
        mHandlerUi.post(new Runnable() {
            public void run() {
                LinearLayout rowsTl = (LinearLayout) activity
                        .findViewById(R.id.schedule_rows_tl);
                rowsTl.addView(rowLayout, apButtonLayout);
            }
        });
    }

    /**
     * Returns the schedule's name, or the profile's name when the schedule name is null or empty;
     * an unnamed schedule shows its profile's name. Null comes back when either record's values
     * are missing or empty, even if the schedule has a name.
     */
    static private String resolveRowTitle(Context c, DbHelper dbHelper, long scheduleId, long volumeProfileId) {
        ContentValues cv = ScheduleDao.loadValues(scheduleId, c, dbHelper);

        if (null == cv || 0 == cv.size()) {
            return null;
        }
        String title = cv.getAsString(c.getString(R.string.tc_sch_name));

        cv = VolumeProfileStore.getValuesById(volumeProfileId, c, dbHelper);

        if (null == cv || 0 == cv.size()) {
            return null;
        }

        if (null == title || title.isEmpty()) {
            title = cv.getAsString(c.getString(R.string.tc_vp_name));
        }

        return title;

    }

    /**
     * Builds the grid from rows returned by queryByKind. Consecutive rows with the same start time
     * are merged into one row of up to seven cells; a change of start time flushes the collected
     * slots.
     */
    public static void buildSchedule(final int displayMode,
            final Activity activity, DbHelper dbHelper,
            final DatabaseInitializer databaseInitializer, final Handler mHandlerUi) {

        // This calendar is reused for each record to walk one week from Sunday.
        Calendar rightNow = Calendar.getInstance();

        int dateBtnWidth = activity.getResources()
                .getDimensionPixelSize(R.dimen.absence_date_btn_width);

        int dateBtnRightMargin = activity.getResources()
                .getDimensionPixelSize(R.dimen.absence_date_btn_rightMargin);

        int apButtonHeight = activity.getResources()
                .getDimensionPixelSize(R.dimen.appointment_item_btn_minHeight);

        int timeLeftbarWidth = 0;

        // In 24-hour format, the label column is cut to 80%. The compound assignment truncates to
        // int, so 101 px becomes 80.
        if (TimeFormatUtil.is24HourFormat(activity)) {
            timeLeftbarWidth = activity.getResources().getDimensionPixelSize(
                    R.dimen.employeeScheduleRowLabel_width);
            timeLeftbarWidth *= 0.8f;

        } else {
            timeLeftbarWidth = activity.getResources().getDimensionPixelSize(
                    R.dimen.employeeScheduleRowLabel_width);
        }

        int paddingFlv = activity.getResources()
                .getDimensionPixelSize(R.dimen.formInputLabel_paddingH);

        // The label height is the button height plus paddingFlv, the same as a row (button height
        // plus a paddingFlv bottom margin), so left-bar labels stay level with their rows.
        LinearLayout.LayoutParams timeLeftBarLayout =
                new LinearLayout.LayoutParams(
                        timeLeftbarWidth, apButtonHeight + paddingFlv);

        timeLeftBarLayout.topMargin = 0;
        timeLeftBarLayout.bottomMargin = 0;
        timeLeftBarLayout.gravity = Gravity.CENTER_VERTICAL;

        LinearLayout.LayoutParams apButtonLayout = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, apButtonHeight);
        apButtonLayout.topMargin = 0;
        apButtonLayout.bottomMargin = paddingFlv;
        apButtonLayout.leftMargin = 0;
        apButtonLayout.rightMargin = 0;

        // Each cell splits the date buttons' right margin into two halves. With width 100 and
        // margin 8, a cell spans 4 + 100 + 4 = 108 px, the same as a header column's 100 + 8.
        LinearLayout.LayoutParams emptyDayLayout = new LinearLayout.LayoutParams(
                dateBtnWidth, apButtonHeight);
        emptyDayLayout.leftMargin = dateBtnRightMargin / 2;
        emptyDayLayout.rightMargin = dateBtnRightMargin / 2;

        final int timeLeftbarWidthCopy = timeLeftbarWidth;
        // This is posted before any row, so the old labels and rows are removed first. The gap
        // view's width is the label column plus padding on both sides.
        mHandlerUi.post(new Runnable() {
            public void run() {
                Button gapButton = (Button) activity.findViewById(R.id.gap_view1);
                gapButton.setWidth(timeLeftbarWidthCopy + paddingFlv * 2);

                LinearLayout leftBarLayout = (LinearLayout) activity
                        .findViewById(R.id.empl_left_bar_ll);
                leftBarLayout.removeAllViews();
                LinearLayout rowsTl = (LinearLayout) activity
                        .findViewById(R.id.schedule_rows_tl);
                rowsTl.removeAllViews();

            }
        });

        // Slots are indexed Sunday 0 to Saturday 6 and hold at most one record per day for the
        // current start time.
        ScheduleSlot[] slots = new ScheduleSlot[7];
        for (int i = 0; i < 7; i++) {
            slots[i] = null;
        }

        // -1 means no start time has been collected since the last flush.
        int hrmm = -1;

        mHandlerUi.post(new Runnable() {
            public void run() {
                LinearLayout rowsTl = (LinearLayout) activity
                        .findViewById(R.id.schedule_rows_tl);
                rowsTl.removeAllViews();
            }
        });
        LinearLayout rowLayout = null;
        // Only neighbouring records merge: two records at 800 separated by one at 900 give two
        // separate 800 rows.
        for (ScheduleEntry entry : ScheduleDao.queryByKind(displayMode,
                0, activity, dbHelper)) {

            // A fresh row layout is made for each record; when the time changes, this new layout
            // is the one handed to addScheduleRow for the previous group.
            rowLayout = new LinearLayout(activity);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);

            // a new start time closes the row collected so far
            if (hrmm != entry.getValues().getAsInteger(
                    activity.getString(R.string.tc_sch_hrmin))
                    && hrmm != -1) {
                // The flush draws the previous time, hrmm, not the current record's. For records
                // at 800, 800 and 930, the 800 row is drawn when the 930 record arrives.
                addScheduleRow(displayMode,
                        activity, dbHelper,
                        mHandlerUi, dateBtnWidth, apButtonHeight, slots, hrmm, rowLayout,
                        apButtonLayout, emptyDayLayout, timeLeftBarLayout);
                for (int i = 0; i < 7; i++) {
                    slots[i] = null;
                }
                // flushed once: a record skipped below must not flush this time again
                hrmm = -1;
            }

            ContentValues volumeProfileCv = VolumeProfileStore.getValuesById(
                    entry.getValues().getAsLong(
                            activity.getString(R.string.tc_sch_profile_id)), activity,
                    dbHelper);
            // Records whose profile cannot be loaded are skipped: they fill no slot and leave hrmm
            // unchanged.
            if (volumeProfileCv == null || volumeProfileCv.size() == 0)
                continue;

            volumeProfileCv.getAsInteger(activity
                    .getString(R.string.tc_vp_color_b)).intValue();

            // perform for each day of week - according to schedule from profile
            rightNow.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
            // The calendar starts on Sunday and steps one day per pass, so index i runs from
            // Sunday 0 to Saturday 6.
            for (int i = 0; i < 7; i++) {

                boolean dayTraversed = false;

                switch (rightNow.get(Calendar.DAY_OF_WEEK)) {
                case Calendar.SUNDAY:
                    dayTraversed = entry.getValues()
                            .getAsInteger(activity.getString(R.string.tc_sch_sun)) == 1;
                    break;
                case Calendar.MONDAY:
                    dayTraversed = entry.getValues()
                            .getAsInteger(activity.getString(R.string.tc_sch_mon)) == 1;
                    break;
                case Calendar.TUESDAY:
                    dayTraversed = entry.getValues()
                            .getAsInteger(activity.getString(R.string.tc_sch_tue)) == 1;
                    break;
                case Calendar.WEDNESDAY:
                    dayTraversed = entry.getValues()
                            .getAsInteger(activity.getString(R.string.tc_sch_wed)) == 1;
                    break;
                case Calendar.THURSDAY:
                    dayTraversed = entry.getValues()
                            .getAsInteger(activity.getString(R.string.tc_sch_thu)) == 1;
                    break;
                case Calendar.FRIDAY:
                    dayTraversed = entry.getValues()
                            .getAsInteger(activity.getString(R.string.tc_sch_fri)) == 1;
                    break;
                case Calendar.SATURDAY:
                    dayTraversed = entry.getValues()
                            .getAsInteger(activity.getString(R.string.tc_sch_sat)) == 1;
                    break;
                }

                // Net effect: a slot is filled only when the record is active that day and the
                // slot is still empty. Of two records at 800 on Monday, the first one returned
                // keeps the cell.
                if (!dayTraversed || slots[i] == null) {
                    if (dayTraversed) {
                        slots[i] = new ScheduleSlot(entry.getId(), entry
                                .getValues().getAsLong(
                                        activity.getString(R.string.tc_sch_profile_id)),
                                volumeProfileCv.getAsInteger(activity
                                        .getString(R.string.tc_vp_color_b)),
                                volumeProfileCv.getAsInteger(activity
                                        .getString(R.string.tc_vp_color_b)),
                                entry.getValues().getAsInteger(
                                        activity.getString(R.string.tc_sch_hrmin)),
                                entry.getValues().getAsInteger(
                                        activity.getString(R.string.tc_sch_rtcalarm_hrmin)));
                    }
                }

                rightNow.add(Calendar.DATE, 1);
            }

            // hrmm is set only for records that reached the slot loop, so the next record's
            // comparison uses this time.
            hrmm = entry.getValues().getAsInteger(
                    activity.getString(R.string.tc_sch_hrmin));

        }

        // A value outside 0 to 2399 means nothing is left to draw. An example is the -1 left when
        // no record was read, or when the last group was flushed and no later valid record
        // followed.
        if (hrmm < 0 || hrmm >= 2400)
            return;

        // The last group has no following time change, so it is flushed here.
        rowLayout = new LinearLayout(activity);
        rowLayout.setOrientation(LinearLayout.HORIZONTAL);
        addScheduleRow(displayMode,
                activity, dbHelper,
                mHandlerUi, dateBtnWidth,
                apButtonHeight, slots, hrmm, rowLayout, apButtonLayout, emptyDayLayout, timeLeftBarLayout);

        for (int i = 0; i < 7; i++)
            slots[i] = null;

    }

    /**
     * Adds seven header columns, today first, each holding the weekday label from addDayHeader.
     * The columns are built here and posted to date_buttons_ll after a posted clear.
     */
    public static void buildDateButtons(Activity activity,
            final DatabaseInitializer databaseInitializer, Handler mHandlerUi) {
        Calendar rightNow = Calendar.getInstance();

        // Today's weekday is read before the calendar is moved and feeds the isToday argument.
        int dow = rightNow.get(Calendar.DAY_OF_WEEK);

        rightNow.set(Calendar.SECOND, 0);
        rightNow.set(Calendar.MINUTE, 0);
        rightNow.set(Calendar.HOUR_OF_DAY, 12);

        int dateBtnWidth = activity.getResources()
                .getDimensionPixelSize(R.dimen.absence_date_btn_width);

        int dateBtnRightMargin = activity.getResources()
                .getDimensionPixelSize(R.dimen.absence_date_btn_rightMargin);

        LinearLayout.LayoutParams layoutParamsSetupButtons = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParamsSetupButtons.setMargins(0, 0, dateBtnRightMargin, 0);
        layoutParamsSetupButtons.width = dateBtnWidth;

        LinearLayout.LayoutParams layoutParamsEmptyDay = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParamsEmptyDay.setMargins(0, 0, 0, 0);
        layoutParamsEmptyDay.width = dateBtnWidth;

        mHandlerUi.post(new Runnable() {
            public void run() {
                LinearLayout tablelayout = (LinearLayout) activity
                        .findViewById(R.id.date_buttons_ll);
                tablelayout.removeAllViews();
            }
        });

        String aday = "1,2,3,4,5,6,7";
        for (int i = 0; i < 7; i++) {

            boolean isDowInArray = false;
            if (aday.matches(".*[0-9].*")) {
                String ad[] = aday.split(",");

                for (String ds : ad) {

                    // Entries map 7 to 0 and then match when entry + 1 equals DAY_OF_WEEK: "7"
                    // becomes 0 and matches Sunday (1), and "1" matches Monday (2). With all seven
                    // listed, every column gets true.
                    int adint = Integer.parseInt(ds.trim());

                    if (adint == 7)
                        adint = 0;

                    if (adint + 1 == rightNow.get(Calendar.DAY_OF_WEEK)) {
                        isDowInArray = true;
                        break;
                    }
                }
            }

            final LinearLayout dayColumn;
            dayColumn = new LinearLayout(activity);
            dayColumn.setOrientation(LinearLayout.VERTICAL);
            int padding = activity.getResources().getDimensionPixelSize(R.dimen.formInputLabel_paddingV);
            dayColumn.setPadding(0, padding, 0, padding);

            addDayHeader(activity, rightNow, layoutParamsEmptyDay, dayColumn, isDowInArray,
                    dow == rightNow.get(Calendar.DAY_OF_WEEK));

            // Columns are posted in loop order, so today's column comes first.
            mHandlerUi.post(new Runnable() {
                public void run() {
                    LinearLayout tablelayout = (LinearLayout) activity
                            .findViewById(R.id.date_buttons_ll);
                    tablelayout.addView(dayColumn, layoutParamsSetupButtons);
                }
            });

            // Moving one day per column gives seven consecutive days from today.
            rightNow.add(Calendar.DATE, 1);
        }

    }

    private static void addDayHeader(Context activity, Calendar rightNow,
            LinearLayout.LayoutParams layoutParamsEmptyDay, LinearLayout dayColumn, boolean isDowInArray,
            boolean isToday) {

        TextView dayDateTv = new TextView(activity);
        ThemeUtil.setTextStyle(activity, dayDateTv, R.style.dataForm_labelStyle);
        dayDateTv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        TextView dowTv = new TextView(activity);
        ThemeUtil.setTextStyle(activity, dowTv, R.style.dataForm_labelStyle);
        dowTv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        int padding = activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding);
        dowTv.setPadding(padding, padding, padding, padding);

        final int colorRes;
        // Sunday gets textRedColor2; every other day gets textWhiteColor, whatever isDowInArray
        // is.
        if (rightNow.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
            colorRes = R.attr.textRedColor2;
        else
        if (isDowInArray) {
            colorRes = R.attr.textWhiteColor;
        } else {
            colorRes = R.attr.textWhiteColor;
        }

        dayDateTv.setTextColor(ThemeUtil.resolveColor(activity, colorRes));
        dowTv.setTextColor(ThemeUtil.resolveColor(activity, colorRes));


        dayDateTv.setText(
                String.format(Locale.getDefault(), "%te %tb", rightNow, rightNow));

        // The label text comes from string resources, picked by the calendar's current weekday.
        switch (rightNow.get(Calendar.DAY_OF_WEEK)) {
        case Calendar.SUNDAY:
            dowTv.setText(activity.getString(R.string.text_weekday_Sun));
            break;
        case Calendar.MONDAY:
            dowTv.setText(activity.getString(R.string.text_weekday_Mon));
            break;
        case Calendar.TUESDAY:
            dowTv.setText(activity.getString(R.string.text_weekday_Tue));
            break;
        case Calendar.WEDNESDAY:
            dowTv.setText(activity.getString(R.string.text_weekday_Wed));
            break;
        case Calendar.THURSDAY:
            dowTv.setText(activity.getString(R.string.text_weekday_Thu));
            break;
        case Calendar.FRIDAY:
            dowTv.setText(activity.getString(R.string.text_weekday_Fri));
            break;
        case Calendar.SATURDAY:
            dowTv.setText(activity.getString(R.string.text_weekday_Sat));
            break;
        }

        // only the weekday label is shown; the date label stays detached
        dayColumn.addView(dowTv, layoutParamsEmptyDay);

    }

    /**
     * Only ScheduleCellView children with the same database id change state; other views are
     * skipped.
     */
    private static void highlightEntry(long entryId, LinearLayout scheduleRowLayout,
            boolean highlight) {
        // A record active on several days has one cell per day in the row, all with the same id,
        // so one touch lights all of them.
        for (int j = 0; j < scheduleRowLayout.getChildCount(); j++) {
            if (!(scheduleRowLayout.getChildAt(j) instanceof ScheduleCellView))
                continue;
            if (((ScheduleCellView) scheduleRowLayout.getChildAt(j)).getDbID() == entryId)
                ((ScheduleCellView) scheduleRowLayout.getChildAt(j)).setHighlighted(highlight);
        }

    }

}
