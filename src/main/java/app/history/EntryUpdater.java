/*
 * Fills the detail footer of the given activity from the stored history record of one item. It
 * loads that record's values from HistoryStore. Due time, name and description each get their text
 * and are shown, or are cleared and hidden when the value is absent. The progress and group views
 * are always hidden, and the footer info layout is made visible last. When no record is found, no
 * view is touched.
 */
package app.history;

import android.app.Activity;
import android.content.ContentValues;
import android.view.View;
import android.widget.TextView;

import gmin.app.weekplan.schoolplan.lt.R;

import schedule.ui.HistoryStore;
import schedule.ui.ScheduleDatabase;
import schedule.ui.TimeFormatUtil;

import java.util.Calendar;

public class EntryUpdater {
    /**
     * The activity must already hold the footer views looked up below, since each is cast and used
     * without a null check.
     */
    public void update(Activity activity, ScheduleDatabase appDb, long itemId){
        ContentValues histVals = HistoryStore.getHistoryValues(itemId, activity, appDb);
        // Without a record the method returns before any view changes, so the footer keeps
        // whatever an earlier call put there.
        if(histVals == null)
            return;
        Calendar dueCal = Calendar.getInstance();
        dueCal.setTimeInMillis(histVals.getAsLong(activity.getString(R.string.tc_hist_td_due_ts)));

        // - Due dateTime
        if(histVals.getAsLong(activity.getString(R.string.tc_hist_td_due_ts)) != -1) {
            dueCal.setTimeInMillis(histVals.getAsLong(activity.getString(R.string.tc_hist_td_due_ts)));
            String formattedDate = TimeFormatUtil.formatDateTime(activity, dueCal);
            ((TextView) activity.findViewById(R.id.fotter_hist_td_due_date_tv)).setText(
                    formattedDate
            );
            // The row is shown again explicitly because an earlier call for an item without a due
            // time may have set it to GONE.
            activity.findViewById(R.id.task_due_row).setVisibility(View.VISIBLE);
        }else{
            ((TextView) activity.findViewById(R.id.fotter_hist_td_due_date_tv)).setText(
                    ""
            );
            activity.findViewById(R.id.task_due_row).setVisibility(View.GONE);
        }

        // - Item name
        String titleItem = histVals.getAsString(activity.getString(R.string.tc_hist_item_name));
        // A null name and an empty name are treated alike: the title view is cleared and hidden.
        if(titleItem != null && !titleItem.isEmpty()) {
            ((TextView) activity.findViewById(R.id.fotter_hist_td_title_tv)).setText(titleItem);
            ((TextView) activity.findViewById(R.id.fotter_hist_td_title_tv)).setVisibility(View.VISIBLE);
        }else{
            ((TextView) activity.findViewById(R.id.fotter_hist_td_title_tv)).setText("");
            ((TextView) activity.findViewById(R.id.fotter_hist_td_title_tv)).setVisibility(View.GONE);
        }

        // - Item desc
        String descItem = histVals.getAsString(activity.getString(R.string.tc_hist_item_desc));
        // The description follows the same rule as the name, so a null or empty value hides its
        // view.
        if(descItem != null && !descItem.isEmpty()) {
            ((TextView) activity.findViewById(R.id.fotter_hist_td_desc_tv)).setText(descItem);
            ((TextView) activity.findViewById(R.id.fotter_hist_td_desc_tv)).setVisibility(View.VISIBLE);
        }else{
            ((TextView) activity.findViewById(R.id.fotter_hist_td_desc_tv)).setText("");
            ((TextView) activity.findViewById(R.id.fotter_hist_td_desc_tv)).setVisibility(View.GONE);
        }

        // - Item progress, hidden
        ((TextView) activity.findViewById(R.id.fotter_hist_td_progress_tv)).setVisibility(View.GONE);

        // - Item group, hidden
        activity.findViewById(R.id.fotter_hist_td_grp_tv).setVisibility(View.GONE);

        // The container is revealed only after every child view has been filled or hidden.
        activity.findViewById(R.id.fotter_td_info_ll).setVisibility(View.VISIBLE);


    }
}
