/*
 * Binds to-do rows in a RecyclerView, reading each item's fields from the database by its id every
 * time a row is built. The constructor stores the item list and day range, then removes from the
 * passed list itself every item that buildRowData rejects. onBindViewHolder calls buildRowData
 * again for each position, fills the row, and finishes with applyRowStyle, which colors the row by
 * its done state and by the days until it is due. Tapping a row header flips that item's expanded
 * flag and rebinds every row, and the row just tapped fades its details in or out through
 * setDetailsVisible. Checking a row's box writes the done flag, touches the sync timestamp and,
 * when checked, adds a history entry and opens a closing-comment screen.
 */
package app.todolist;

import android.content.ContentValues;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import gmin.app.weekplan.schoolplan.lt.ActEditToDoEntry;
import gmin.app.weekplan.schoolplan.lt.R;
import gmin.app.weekplan.schoolplan.lt.history.DlgAddHistClosingComment;
import gmin.app.weekplan.schoolplan.lt.tdl2.ActToDoList2;

import schedule.ui.HistoryStore;
import schedule.ui.ScheduleDatabase;
import schedule.ui.SyncTimestamps;
import schedule.ui.ThemeUtil;
import schedule.ui.TimeFormatUtil;
import schedule.ui.TodoDao;

import java.util.ArrayList;
import java.util.Calendar;

public class TodoListAdapter extends RecyclerView.Adapter<TodoListAdapter.ViewHolder> {

    private boolean showDetails = false;

    /**
     * Static, so every adapter instance reads the same list. The constructor assigns it before
     * pruning, because buildRowData reads items from this field rather than from its argument.
     */
    private static ArrayList<TodoItemState> items;
    private ActToDoList2 activity;
    private ScheduleDatabase dbHelper;

    /**
     * Stays -1 until a header is tapped. After that it holds the position of the last tapped row,
     * and only that row's details animate when rows are rebound.
     */
    private int expandedPosition = -1;
    boolean suppressCheckEvents = false;
    private static int viewFilter;
    private static int dayRange; // 1=today only, 2=within 1 day, 3=within 7 days, 4=within 31 days
    Animation fadeInAnim, fadeOutAnim;

    /**
     * Day-count colors are resolved once from theme attributes here, and applyRowStyle picks one
     * of them by dayDiff.
     */
    int colorOverdue;
    int colorToday;
    int colorSoon;
    int colorLater;

    public TodoListAdapter(ActToDoList2 activity, ScheduleDatabase dbHelper
            , ArrayList<TodoItemState> items0, int viewFilter0, int dayRange0) {

        this.activity = activity;
        this.dbHelper = dbHelper;

        // These fields are static, so assigning them here also changes what any other instance of
        // the adapter reads.
        this.items = items0;
        this.viewFilter = viewFilter0;
        this.dayRange = dayRange0;
        // Items that buildRowData rejects (outside the day range, too far away or unreadable) are
        // dropped here, so the count holds only rows that are drawn.
        for (int i = items0.size() - 1; i >= 0; i--)
            if (buildRowData(i) == null) items0.remove(i);

        colorOverdue = ThemeUtil.resolveColor(activity, R.attr.textColor_d1);
        colorToday = ThemeUtil.resolveColor(activity, R.attr.textColor_d2);
        colorSoon = ThemeUtil.resolveColor(activity, R.attr.textColor_d4);
        colorLater = ThemeUtil.resolveColor(activity, R.attr.textColor_r7);

        // The fade-in lasts 350 ms and its listener does nothing. The fade-out below lasts 120 ms
        // and gets its listener in setDetailsVisible.
        fadeInAnim = new AlphaAnimation(0.0f, 1.0f);
        fadeInAnim.setDuration(350);
        fadeInAnim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        });
        fadeOutAnim = new AlphaAnimation(1.0f, 0.0f);
        fadeOutAnim.setDuration(120);

    }

    /**
     * Returns without doing anything when the item can't be read. The history row takes the
     * current time as its completion time and keeps the item's due time, and its group name is
     * stored empty.
     */
    private void openClosingComment(long itemId) {
        // copy the item's name and description into a new history entry
        ContentValues res = TodoDao.readValues(itemId, activity, dbHelper);
        if (res == null) return;
        if (res.size() == 0) return;
        String grp_name = "";

        ContentValues values = new ContentValues();
        values.put(activity.getString(R.string.tc_hist_complete_ts), System.currentTimeMillis());
        values.put(activity.getString(R.string.tc_hist_td_due_ts), res.getAsLong(activity.getString(R.string.tc_td_due_ts)));

        // group name and item name/description
        values.put(activity.getString(R.string.tc_hist_grp_name), grp_name);
        values.put(activity.getString(R.string.tc_hist_item_name), res.getAsString(activity.getString(R.string.tc_td_name)));
        values.put(activity.getString(R.string.tc_hist_item_desc), res.getAsString(activity.getString(R.string.tc_td_desc)));

        // The insert goes through its own ScheduleDatabase, which is closed right afterwards,
        // rather than through the adapter's dbHelper.
        ScheduleDatabase dbHelper0 = new ScheduleDatabase(activity);
        long histId = HistoryStore.insertHistory(values, activity, dbHelper0);
        dbHelper0.close();

        // The dialog receives the new history id together with md set to 1.
        Intent intent = new Intent(activity, DlgAddHistClosingComment.class);
        intent.putExtra("id", histId);
        intent.putExtra("md", 1);
        activity.startActivity(intent);

    }

    /**
     * Holds only the inflated row root. Every child view is looked up with findViewById on each
     * bind.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {


        public LinearLayout rowView;

        public ViewHolder(LinearLayout v) {
            super(v);
            rowView = v;
        }
    }

    /**
     * Display values for one row, rebuilt on every bind. The checkbox listener flips done in
     * place, so applyRowStyle can restyle the row without reading the database again.
     */
    private class RowData {
        public RowData(String dueLabel0, String title0, String description0, String progressText0
                , long itemId0, int dayDiff0, boolean done0) {
            dueLabel = dueLabel0;
            title = title0;
            description = description0;
            progressText = progressText0;
            itemId = itemId0;
            dayDiff = dayDiff0;
            done = done0;
        }

        long itemId;
        String dueLabel;
        String title;
        String description;
        String progressText;
        int dayDiff;
        boolean done;
    }

    /**
     * Reads the item at this position from the database and turns it into display values. Returns
     * null when the position is past the list, when the activity or database is missing, when the
     * item can't be read, or when its due day falls outside dayRange or more than 5370 days from
     * today. An item with no due time (0 or less) passes every range and gets an empty due label
     * and a dayDiff of 0.
     */
    private RowData buildRowData(int position) {
        if((position > 0) && (position >= items.size()))
            return null;

        if((activity == null) || (dbHelper == null))
            return null;

        ContentValues res = TodoDao.readValues(items.get(position).itemId, activity, dbHelper);
        if (res == null) return null;
        if (res.size() == 0) return null;

        final long itemId = items.get(position).itemId;


        String timeSpan = "";
        int dayDiffDs = 0; // signed days difference between due date and today
        if (res.getAsLong(activity.getString(R.string.tc_td_due_ts)) > 0L) {

            // Sets two boundaries: today_early is yesterday at 23:59:59 and today_late is today at
            // 23:59:59, with milliseconds left as they are now. Any due time between the two
            // counts as today.
            Calendar cal_today_late = Calendar.getInstance();
            cal_today_late.add(Calendar.DATE, -1);
            cal_today_late.set(Calendar.HOUR_OF_DAY, 23);
            cal_today_late.set(Calendar.MINUTE, 59);
            cal_today_late.set(Calendar.SECOND, 59);
            long today_early = cal_today_late.getTimeInMillis();
            cal_today_late.add(Calendar.DATE, 1);
            long today_late = cal_today_late.getTimeInMillis();
            // The same Calendar object is reused for the due time. This doesn't disturb the
            // boundaries, which were already copied out as longs.
            Calendar cal_itemDay = cal_today_late;
            cal_itemDay.setTimeInMillis(res.getAsLong(activity.getString(R.string.tc_td_due_ts)));
            // The due label holds only the hour and minute. The day count is built separately from
            // dayDiff when the row is bound.
            timeSpan = TimeFormatUtil.formatHourMinute(activity
                    , cal_itemDay.get(Calendar.HOUR_OF_DAY)
                    , cal_itemDay.get(Calendar.MINUTE));
            int delta_days = 0;

            // maximum number of days walked in either direction
            final int maxDaySteps = 5370;

            // Counts whole days by stepping the due time one day at a time toward today. For
            // example, a due time of tomorrow at 10:00 lies after today_late; one step back gives
            // today at 10:00, which does not, so delta_days is 1. A due time three days ago at
            // 08:00 needs three steps forward, which gives -3.
            if (cal_itemDay.getTimeInMillis() > today_late) {
                // future day
                while (cal_itemDay.getTimeInMillis() > today_late) {
                    delta_days++;
                    cal_itemDay.add(Calendar.DATE, -1);
                    if (delta_days > maxDaySteps) break;
                }
                // Once the step cap is passed, the row is dropped instead of being shown with a
                // clipped count.
                if (delta_days > maxDaySteps) return null;
            } else if (cal_itemDay.getTimeInMillis() < today_early) {
                // past day
                while (cal_itemDay.getTimeInMillis() < today_early) {
                    delta_days--;
                    cal_itemDay.add(Calendar.DATE, 1);
                    if (delta_days < -maxDaySteps) break;
                }
                if (delta_days < -maxDaySteps) return null;
            }

            // Any dayRange other than 1 to 4 keeps every item. For example, with dayRange 3 an
            // item due in 8 days is rejected, while one due 7 days ago is kept.
            if (dayRange == 1) {
                if (delta_days != 0)
                    return null;
            } else if (dayRange == 2) {
                if ((delta_days < -1) || (delta_days > 1))
                    return null;
            } else if (dayRange == 3) {
                if ((delta_days < -7) || (delta_days > 7))
                    return null;
            } else if (dayRange == 4) {
                if ((delta_days < -31) || (delta_days > 31))
                    return null;
            }

            dayDiffDs = delta_days;

        } // due_ts > 0


        String headerTxt = res.getAsString(activity.getString(R.string.tc_td_name));
        String descTxt = res.getAsString(activity.getString(R.string.tc_td_desc));
        // The length test uses the trimmed name, but the cut is taken from the untrimmed one. A
        // 50-character name becomes its first 40 characters plus " ...". The description is kept
        // whole.
        final int titleLength = headerTxt.trim().length();
        if (titleLength > 40) {
            headerTxt = headerTxt.substring(0, 40) + " ...";
        }

        // Only the value 1 counts as done; any other value leaves the row undone.
        int isdone = res.getAsInteger(activity.getString(R.string.tc_td_isdone));
        boolean isDone = (isdone == 1);

        RowData row = new RowData(timeSpan, headerTxt, descTxt, "", itemId, dayDiffDs, isDone);
        return row;
    }


    /**
     * Sets text colors, alpha and background from row.done and row.dayDiff. It then shows or hides
     * the title according to whatever text it holds, so the title text must be set before this
     * runs. It is called at the end of each bind and again from the checkbox listener after
     * row.done flips.
     */
    private void applyRowStyle(TodoListAdapter.ViewHolder holder, RowData row) {
        if (row.done) {
            // A done row shows all four texts in gray at 0.75 alpha, dims the reminder icon to
            // 0.35 and uses the plain background.
            int[] ids = {R.id.dys_tv, R.id.title_tv, R.id.row2_descr_tv, R.id.row2_progress_tv};
            for (int id : ids) {
                ((TextView) holder.rowView.findViewById(id)).setTextColor(ThemeUtil.resolveColor(activity, R.attr.textGrayColor));
                ((TextView) holder.rowView.findViewById(id)).setAlpha(0.75f);
            }
            holder.rowView.findViewById(R.id.rmd_ico_iv).setAlpha(0.35f);
            holder.rowView.setBackgroundResource(ThemeUtil.resolveResourceId(activity, R.attr.todoRowBackground));
        } else {
            // An undone row resets alpha on all five views, because a recycled holder may still
            // carry the dimmed values of a done row.
            int[] ids = {R.id.dys_tv, R.id.title_tv, R.id.row2_descr_tv, R.id.row2_progress_tv, R.id.rmd_ico_iv};
            for (int id : ids) {
                holder.rowView.findViewById(id).setAlpha(1f);
            }

            int standard_clr = 0;
            int diffDays = row.dayDiff;
            // For example, a dayDiff of 0 gives today's color, -2 gives the overdue color, 1 gives
            // the soon color and 5 the later color. Items with no due time also have a dayDiff of
            // 0, so they take today's background too.
            if (diffDays == 0) {
                ((TextView) holder.rowView.findViewById(R.id.dys_tv)).setContentDescription("td0");
                standard_clr = colorToday;
            } else if (diffDays < 0) {
                standard_clr = colorOverdue;
            } else if (diffDays < 2) {
                standard_clr = colorSoon;
            } else {
                standard_clr = colorLater;
            }
            ((TextView) holder.rowView.findViewById(R.id.dys_tv)).setTextColor(standard_clr);

            // Clears any animation left on the recycled row view.
            holder.rowView.setAnimation(null);
            if (row.dayDiff == 0)
                holder.rowView.setBackgroundResource(ThemeUtil.resolveResourceId(activity, R.attr.todoRowBackgroundToday));
            else
                holder.rowView.setBackgroundResource(ThemeUtil.resolveResourceId(activity, R.attr.todoRowBackground));

            ((TextView) holder.rowView.findViewById(R.id.title_tv)).setTextColor(ThemeUtil.resolveColor(activity, R.attr.textWhiteColor));
            ((TextView) holder.rowView.findViewById(R.id.row2_descr_tv)).setTextColor(ThemeUtil.resolveColor(activity, R.attr.textGray2Color));

            ((TextView) holder.rowView.findViewById(R.id.row2_progress_tv)).setTextColor(ThemeUtil.resolveColor(activity, R.attr.textColor_r1));
            ((TextView) holder.rowView.findViewById(R.id.row2_progress_tv)).setAlpha(0.8f);
        }

        boolean isEmptyTitleName = ((TextView) holder.rowView.findViewById(R.id.title_tv)).getText().toString().isEmpty();
        if (isEmptyTitleName)
            holder.rowView.findViewById(R.id.title_tv).setVisibility(View.GONE);
        else
            holder.rowView.findViewById(R.id.title_tv).setVisibility(View.VISIBLE);
    }

    /**
     * Each bind queries the database through buildRowData, and the expanded branch queries it once
     * more for the due and reminder times.
     */
    @Override
    public void onBindViewHolder(final TodoListAdapter.ViewHolder holder, final int position) {

        // Rejected rows were dropped in the constructor; a null row here means the item was
        // deleted since, and the holder is left untouched.
        final RowData row = buildRowData(position);
        if(row == null) return;

        // Restores visibility that a previous item may have hidden on this recycled holder.
        holder.rowView.findViewById(R.id.dys_tv).setVisibility(View.VISIBLE);
        holder.rowView.findViewById(R.id.rmd_ico_iv).setVisibility(View.VISIBLE);
        holder.rowView.findViewById(R.id.title_tv).setVisibility(View.VISIBLE);

        // The old listener is detached before setChecked. Otherwise, restoring the checked state
        // of a recycled holder would fire the previous item's listener and write to the database.
        suppressCheckEvents = false;
        ((CheckBox) holder.rowView.findViewById(R.id.row_cb)).setOnCheckedChangeListener(null);
        ((CheckBox) holder.rowView.findViewById(R.id.row_cb)).setChecked(row.done);
        ((CheckBox) holder.rowView.findViewById(R.id.row_cb)).setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean b) {
                        // Flips the RowData value instead of reading b, then restyles the row at
                        // once. The database is written with the box's actual checked state.
                        row.done = !row.done;
                        applyRowStyle(holder, row);
                        ContentValues values = new ContentValues();
                        values.put(activity.getString(R.string.tc_td_isdone)
                                , buttonView.isChecked() ? 1 : 0);
                        // The item id is found through the position captured when this row was
                        // bound.
                        TodoDao.updateById(items.get(position).itemId
                                , values, activity, dbHelper);
                        SyncTimestamps.touchUpdated(activity, dbHelper);
                        // Only checking the box starts the closing-comment flow; unchecking just
                        // clears the done flag.
                        if(buttonView.isChecked()) {
                            openClosingComment(items.get(position).itemId);
                        }
                    }
                }
        );

        holder.rowView.findViewById(R.id.row_hdr_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The item's expanded flag is kept in the shared list, so it survives the full
                // rebind. expandedPosition marks this row as the one whose details should animate.
                boolean isExpanded = items.get(position).isExpanded();
                items.get(position).setExpanded(!isExpanded);
                expandedPosition = position;
                notifyDataSetChanged();
            }
        });

        // For example, a dayDiff of 3 gives "+3", 0 gives "0" and -2 gives "-2".
        final int itemPos = position;
        int diff = row.dayDiff;
        String dayCountText = "";
        if (diff > 0) dayCountText += "+";
        dayCountText += diff;

        String dueLabel = row.dueLabel;
        String titleText = row.title;
        // An empty due label means the item has no due time. The day count is then hidden, and
        // three spaces indent the title in its place.
        if ((dueLabel == null) || (dueLabel.isEmpty())) {
            ((TextView) holder.rowView.findViewById(R.id.dys_tv)).setText("");
            holder.rowView.findViewById(R.id.dys_tv).setVisibility(View.GONE);
            titleText = "   " + titleText;
        } else {
            ((TextView) holder.rowView.findViewById(R.id.dys_tv)).setText(dayCountText);
            holder.rowView.findViewById(R.id.dys_tv).setVisibility(View.VISIBLE);
        }
        ((TextView) holder.rowView.findViewById(R.id.title_tv)).setText(titleText);

        if (items.get(position).isExpanded()) {

            // DUE
            Calendar cal = Calendar.getInstance();

            // Due and reminder times are not kept in RowData, so the item is read from the
            // database again here.
            ContentValues res = TodoDao.readValues(row.itemId, activity, dbHelper);
            long dueTs = res.getAsLong(activity.getString(R.string.tc_td_due_ts));
            if(dueTs > 0L) {
                cal = Calendar.getInstance();
                cal.setTimeInMillis(dueTs);
                String dueStr = TimeFormatUtil.formatDateTime(activity, cal);
                ((TextView) holder.rowView.findViewById(R.id.due_time_tv)).setText(dueStr);
                holder.rowView.findViewById(R.id.due_time_tv).setVisibility(View.VISIBLE);
            } else {
                holder.rowView.findViewById(R.id.due_time_tv).setVisibility(View.GONE);
                ((TextView) holder.rowView.findViewById(R.id.due_time_tv)).setText("");
            }

            // REMINDER
            long rmdTs = res.getAsLong(activity.getString(R.string.tc_td_rmd_ts));
            // The reminder row shows the formatted reminder time only when one is set; otherwise
            // its whole container is hidden and its text cleared.
            if(rmdTs > 0L) {
                cal = Calendar.getInstance();
                cal.setTimeInMillis(rmdTs);
                String rmdStr = TimeFormatUtil.formatDateTime(activity, cal);
                ((TextView) holder.rowView.findViewById(R.id.row2_reminder_mode_tv)).setText(rmdStr);
                holder.rowView.findViewById(R.id.rmd_mode_ll).setVisibility(View.VISIBLE);
            } else {
                holder.rowView.findViewById(R.id.rmd_mode_ll).setVisibility(View.GONE);
                ((TextView) holder.rowView.findViewById(R.id.row2_reminder_mode_tv)).setText("");
            }

            if ((row.description == null) || (row.description.isEmpty())) {
                holder.rowView.findViewById(R.id.row2_descr_tv).setVisibility(View.GONE);
            } else {
                ((TextView) holder.rowView.findViewById(R.id.row2_descr_tv)).setText(row.description);
                holder.rowView.findViewById(R.id.row2_descr_tv).setVisibility(View.VISIBLE);
            }

            // buildRowData always leaves progressText empty, so this branch keeps the progress
            // line hidden.
            if ((row.description == null) || (row.progressText.isEmpty())) {
                holder.rowView.findViewById(R.id.row2_progress_tv).setVisibility(View.GONE);
            } else {
                ((TextView) holder.rowView.findViewById(R.id.row2_progress_tv)).setText(row.progressText);
                holder.rowView.findViewById(R.id.row2_progress_tv).setVisibility(View.VISIBLE);
            }

            holder.rowView.findViewById(R.id.row_edit_ico).setVisibility(View.VISIBLE);

            // The container is made visible before any fade-in, because setDetailsVisible only
            // animates alpha when showing and does not change visibility.
            holder.rowView.findViewById(R.id.item_details_container_ll).setVisibility(View.VISIBLE);

            holder.rowView.findViewById(R.id.row_edit_ico).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(activity, ActEditToDoEntry.class);
                    intent.putExtra("id", items.get(itemPos).itemId);
                    activity.startActivity(intent);
                }
            });

            // Only the row just tapped fades in; other expanded rows show their details at once.
            if (this.expandedPosition == position) {
                setDetailsVisible((LinearLayout) holder.rowView.findViewById(R.id.item_details_container_ll), true);
            }
        } else {

            ((TextView) holder.rowView.findViewById(R.id.row2_descr_tv)).setText("");
            ((TextView) holder.rowView.findViewById(R.id.row2_progress_tv)).setText("");
            holder.rowView.findViewById(R.id.row_edit_ico).setVisibility(View.GONE);

            // The tapped row fades out and becomes GONE when the fade ends; other collapsed rows
            // are hidden at once.
            if (this.expandedPosition == position) {
                setDetailsVisible((LinearLayout) holder.rowView.findViewById(R.id.item_details_container_ll), false);
            } else {
                holder.rowView.findViewById(R.id.item_details_container_ll).setVisibility(View.GONE);
            }
        }

        // The category label is hidden on every row.
        holder.rowView.findViewById(R.id.category_tv).setVisibility(View.GONE);

        // Styling runs last because it hides the title based on the text set above.
        applyRowStyle(holder, row);
    }

    @Override
    public TodoListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater li = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView adds the row to its parent itself.
        LinearLayout v = (LinearLayout) li.inflate(R.layout.todolist_row, parent, false);
        TodoListAdapter.ViewHolder vh = new TodoListAdapter.ViewHolder(v);
        return vh;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        if (items == null) return 0;
        return items.size();
    }

    /**
     * Showing uses fadeInAnim and leaves visibility to the caller. Hiding attaches a listener to
     * the shared fadeOutAnim, so the view turns GONE when the 120 ms fade ends. With no fade-out
     * animation, hiding does nothing.
     */
    public void setDetailsVisible(LinearLayout v, boolean vis) {
        Animation a;
        if (vis && fadeInAnim != null) {
            a = fadeInAnim;
        } else {
            // fade out also serves as fallback when no fade-in animation exists
            if (fadeOutAnim == null) return;
            // The listener is replaced on each call, so it always refers to the view passed most
            // recently.
            fadeOutAnim.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationEnd(Animation animation) {
                    v.setVisibility(View.GONE);
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationStart(Animation animation) {
                }
            });
            a = fadeOutAnim;
        }
        v.startAnimation(a);
    }
}
