/*
 * Supplies the home-screen widget's list rows. onDataSetChanged rebuilds four parallel lists (time
 * text, title, colour, row id), where index i of each belongs to the same row; getCount and
 * getViewAt only read them. Calendar items are added first, then due to-dos, so order in the lists
 * is the display order. onCreate prepares the database before the widget manager's first reload.
 */
package widgets;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import gmin.app.weekplan.schoolplan.lt.R;

import schedule.ui.DatabaseInitializer;
import schedule.ui.DbHelper;
import schedule.ui.ScheduleDao;
import schedule.ui.ScheduleEntry;
import schedule.ui.TimeFormatUtil;
import schedule.ui.TodoDao;
import schedule.ui.VolumeProfileStore;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Rows of the home-screen widget's list (widget_listv): today's calendar items in time order,
 * each in its group's colour, then the to-do tasks due today that are not done. A tap on a row
 * opens MainActivity through the provider's pending intent template.
 */
public class WidgetViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    /**
     * Colour for to-do rows, and for calendar rows whose group is not found.
     */
    private static final int TASK_COLOR = 0xFF455A64;

    private final Context context;
    /**
     * Every add in onDataSetChanged appends to all four lists together, keeping them the same
     * length.
     */
    private final ArrayList<String> times = new ArrayList<>();
    private final ArrayList<String> titles = new ArrayList<>();
    private final ArrayList<Integer> colors = new ArrayList<>();
    private final ArrayList<Long> ids = new ArrayList<>();

    public WidgetViewsFactory(Context context, Intent intent) {
        this.context = context;
    }

    @Override
    public void onCreate() {
        // Runs before the first onDataSetChanged, so the tables exist when the rows are first
        // queried.
        new DatabaseInitializer(context).initialize("en");
    }

    /** Reloads the rows; the widget manager calls it first and after each data change notice. */
    @Override
    public void onDataSetChanged() {
        // Cleared first so a reload replaces the previous rows instead of appending to them.
        times.clear();
        titles.clear();
        colors.clear();
        ids.clear();
        DbHelper dbHelper = new DbHelper(context);
        Calendar now = Calendar.getInstance();
        int[] dayColumns = {R.string.tc_sch_sun, R.string.tc_sch_mon, R.string.tc_sch_tue,
                R.string.tc_sch_wed, R.string.tc_sch_thu, R.string.tc_sch_fri, R.string.tc_sch_sat};
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday); on a Wednesday it is 4, index 3, so
        // today is the tc_sch_wed column name.
        String today = context.getString(dayColumns[now.get(Calendar.DAY_OF_WEEK) - 1]);

        // calendar items (not volume items), sorted by start time
        for (ScheduleEntry e : ScheduleDao.queryByKind(0, 0, context, dbHelper)) {
            ContentValues cv = e.getValues();
            // A weekday column value of 1 marks an entry that runs that day.
            if (cv.getAsInteger(today) != 1)
                continue;
            // An empty result (size 0) means the group was not found; the size checks below fall
            // back then.
            ContentValues group = VolumeProfileStore.getValuesById(
                    cv.getAsLong(context.getString(R.string.tc_sch_profile_id)), context, dbHelper);
            String name = cv.getAsString(context.getString(R.string.tc_sch_name));
            // An entry without its own name takes its group's name.
            if ((name == null || name.isEmpty()) && group.size() > 0)
                name = group.getAsString(context.getString(R.string.tc_vp_name));
            // The stored start time is an hhmm code, formatted for display.
            times.add(TimeFormatUtil.formatTimeCode(context, cv.getAsInteger(context.getString(R.string.tc_sch_hrmin))));
            titles.add(name);
            colors.add(group.size() > 0 ? group.getAsInteger(context.getString(R.string.tc_vp_color_b)) : TASK_COLOR);
            ids.add(e.getRowId());
        }

        Calendar dayStart = (Calendar) now.clone();
        dayStart.set(Calendar.HOUR_OF_DAY, 0);
        dayStart.set(Calendar.MINUTE, 0);
        dayStart.set(Calendar.SECOND, 0);
        dayStart.set(Calendar.MILLISECOND, 0);
        Calendar dayEnd = (Calendar) dayStart.clone();
        // Adding one calendar day, not 24 hours, gives next midnight even across month ends and
        // daylight-saving changes; dayEnd minus 1 ms is the query's last instant of today.
        dayEnd.add(Calendar.DAY_OF_MONTH, 1);
        // the query also returns undated tasks; only those due today are shown
        for (ScheduleEntry e : TodoDao.queryByMode(dayStart.getTimeInMillis(), dayEnd.getTimeInMillis() - 1,
                context, dbHelper, 0)) {
            ContentValues cv = e.getValues();
            long due = cv.getAsLong(context.getString(R.string.tc_td_due_ts));
            // Tasks marked done (flag not 0) are skipped too.
            if (due < dayStart.getTimeInMillis() || cv.getAsInteger(context.getString(R.string.tc_td_isdone)) != 0)
                continue;
            Calendar dueCal = Calendar.getInstance();
            dueCal.setTimeInMillis(due);
            times.add(TimeFormatUtil.formatCalendarTime(context, dueCal));
            titles.add(cv.getAsString(context.getString(R.string.tc_td_name)));
            colors.add(TASK_COLOR);
            ids.add(e.getRowId());
        }
        // The helper is opened and closed within each reload.
        dbHelper.close();
    }

    @Override
    public void onDestroy() {
        times.clear();
        titles.clear();
        colors.clear();
        ids.clear();
    }

    @Override
    public int getCount() {
        // titles has the same length as the other three lists.
        return titles.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.list_widget_row);
        row.setTextViewText(R.id.widget_row_time_tv, times.get(position));
        row.setTextViewText(R.id.widget_row_title_tv, titles.get(position));
        // Sets the row background by calling setBackgroundColor on the row layout.
        row.setInt(R.id.widget_row_ll, "setBackgroundColor", colors.get(position));
        // merged into the provider's template, which opens MainActivity
        Intent fillIn = new Intent();
        // Schedule rows and to-do rows both put their row id under the same "id" key.
        fillIn.putExtra("id", ids.get(position));
        row.setOnClickFillInIntent(R.id.widget_row_ll, fillIn);
        return row;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Null lets the widget use the default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids; since each reload can reorder rows, ids are reported as not
        // stable.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }
}
