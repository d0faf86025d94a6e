/*
 * Binds history items to timeline rows. The list given to the constructor is kept by reference,
 * and each bind reads the entry's name and closing comment from the database through HistoryStore,
 * using the item's id, so only the id and completion time need to live in the list. Every bind
 * also installs a fresh tap listener tied to that row's item, so a recycled row never opens an
 * earlier entry.
 */
package records;

import android.content.ContentValues;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import gmin.app.weekplan.schoolplan.lt.R;
import gmin.app.weekplan.schoolplan.lt.history.ActEditHistoryEntry;
import gmin.app.weekplan.schoolplan.lt.timeline.ActTimeLine;

import schedule.ui.HistoryStore;
import schedule.ui.ScheduleDatabase;
import schedule.ui.ThemeUtil;
import schedule.ui.TimeFormatUtil;

import app.history.HistoryItem;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Rows of the timeline: the completion date, the task name and its closing comment of each
 * history entry. A tap opens the entry in ActEditHistoryEntry; the timeline reloads its list when
 * that screen returns (request code 9301).
 */
public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.RowHolder> {

    private final ActTimeLine activity;
    private final ScheduleDatabase dbHelper;
    /**
     * Read by position in onBindViewHolder and by size in getItemCount at each call.
     */
    private final ArrayList<HistoryItem> items;
    /**
     * Forwarded unchanged as the "pi" extra to the edit screen.
     */
    private final long planId;

    public HistoryAdapter(ActTimeLine activity, ScheduleDatabase dbHelper, ArrayList<HistoryItem> items, long planId) {
        this.activity = activity;
        this.dbHelper = dbHelper;
        this.items = items;
        this.planId = planId;
    }

    public static class RowHolder extends RecyclerView.ViewHolder {
        public LinearLayout row;

        public RowHolder(LinearLayout row) {
            super(row);
            this.row = row;
        }
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout v = (LinearLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.history_row, parent, false);
        return new RowHolder(v);
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        final HistoryItem item = items.get(position);
        // The list holds only id and completion time; name and comment are read per row.
        ContentValues values = HistoryStore.getHistoryValues(item.id, activity, dbHelper);
        // When the entry is not found, values is null and both texts become empty; getAsString can
        // still return null for a missing key, which the name and comment checks below cover.
        String name = values == null ? "" : values.getAsString(activity.getString(R.string.tc_hist_item_name));
        String comment = values == null ? "" : values.getAsString(activity.getString(R.string.tc_hist_closing_comment));

        Calendar cal = Calendar.getInstance();
        // completeTs is in milliseconds; the Calendar turns it into the date text shown in the
        // due-date field.
        cal.setTimeInMillis(item.completeTs);
        ((TextView) holder.row.findViewById(R.id.td_due_date_tv)).setText(TimeFormatUtil.formatDate(activity, cal));
        ((TextView) holder.row.findViewById(R.id.td_due_date_tv)).setTextColor(ThemeUtil.resolveColor(activity, R.attr.textColor_r5));
        // History rows never show a group line, so it is hidden on every bind.
        holder.row.findViewById(R.id.grp_name_tv).setVisibility(View.GONE);
        ((TextView) holder.row.findViewById(R.id.item_name_tv)).setText(name == null ? "" : name);
        ((TextView) holder.row.findViewById(R.id.item_name_tv)).setTextColor(ThemeUtil.resolveColor(activity, R.attr.textWhiteColor));
        // An empty comment hides its line, so a recycled row shows no earlier comment.
        if (comment == null || comment.isEmpty()) {
            ((TextView) holder.row.findViewById(R.id.updt_comment_tv)).setText("");
            holder.row.findViewById(R.id.updt_comment_tv).setVisibility(View.GONE);
        } else {
            ((TextView) holder.row.findViewById(R.id.updt_comment_tv)).setText(comment);
            // Set visible again on each bind, since a recycled row may have been hidden by the
            // branch above.
            holder.row.findViewById(R.id.updt_comment_tv).setVisibility(View.VISIBLE);
        }
        ((TextView) holder.row.findViewById(R.id.updt_comment_tv)).setTextColor(ThemeUtil.resolveColor(activity, R.attr.textColor_r2));

        holder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, ActEditHistoryEntry.class);
                // The edit screen gets the history entry's id under "id" and the plan id under
                // "pi".
                intent.putExtra("id", item.id);
                intent.putExtra("pi", planId);
                // The result comes back to the timeline activity's onActivityResult under 9301.
                activity.startActivityForResult(intent, 9301);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list shows zero rows instead of failing.
        return items == null ? 0 : items.size();
    }
}
