/*
 * Binds a list of HistoryItem rows into history_row layouts inside a RecyclerView and handles
 * touches on them. A press shorter than 700 ms opens the activity's footer for that item. A longer
 * press toggles the item's selected flag and turns the activity's top-right button into a trash
 * action while anything is selected; when nothing is selected it goes back to the list-length
 * filter icon. The selected flags on the items are the shared state: styleRow, hasSelection and
 * getSelectedIds all read them, and the touch listener is the only place here that writes them.
 */
package app.history;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import gmin.app.weekplan.schoolplan.lt.R;
import gmin.app.weekplan.schoolplan.lt.history.ActHistoryLog;

import schedule.ui.ThemeUtil;
import schedule.ui.TimeFormatUtil;

import java.util.ArrayList;
import java.util.Calendar;

public class HistoryAdapter extends androidx.recyclerview.widget.RecyclerView.Adapter<HistoryAdapter.HistoryViewHolder> {

    /**
     * Each touch-up overwrites this flag, false for a short press and true for a long one, and it
     * decides whether the footer is shown or hidden afterwards.
     */
    private boolean selectionMode = false;
    /**
     * Being static, this list is shared by every adapter instance, and each constructor call
     * replaces it for all of them.
     */
    private static ArrayList<HistoryItem> items;
    private ActHistoryLog activity;

    public HistoryAdapter(ActHistoryLog activity, ArrayList<HistoryItem> items) {
        this.activity = activity;
        this.items = items;
    }

    public static class HistoryViewHolder extends androidx.recyclerview.widget.RecyclerView.ViewHolder {
        public LinearLayout row;
        public HistoryViewHolder(LinearLayout row) {
            super(row);
            this.row = row;
        }

    }

    /**
     * Colours the row for its item's current selection state. An unselected row gets a transparent
     * background and per-view theme text colours. A selected row gets a grey tint and the same
     * gray text colour on all four text views.
     */
    private void styleRow(HistoryViewHolder rowHolder, int position) {
        if (!items.get(position).selected) {
            rowHolder.row.setBackgroundColor(0x00112233);
            ((TextView) rowHolder.row.findViewById(R.id.td_due_date_tv)).setTextColor(ThemeUtil.resolveColor(activity,R.attr.textColor_r5));
            ((TextView) rowHolder.row.findViewById(R.id.grp_name_tv)).setTextColor(ThemeUtil.resolveColor(activity,R.attr.textWhiteColor));
            ((TextView) rowHolder.row.findViewById(R.id.item_name_tv)).setTextColor(ThemeUtil.resolveColor(activity,R.attr.textWhiteColor));
            ((TextView) rowHolder.row.findViewById(R.id.updt_comment_tv)).setTextColor(ThemeUtil.resolveColor(activity,R.attr.textColor_r2));
        }else{
            rowHolder.row.setBackgroundColor(0x50B0B0B0);
            // These are the same four text views the unselected branch colours one by one.
            int[] textViewItems = {R.id.td_due_date_tv, R.id.grp_name_tv, R.id.item_name_tv, R.id.updt_comment_tv};
            for (int i = 0; i < textViewItems.length; i++) {
                int itemId = textViewItems[i];
                ((TextView) rowHolder.row.findViewById(itemId)).setTextColor(ThemeUtil.resolveColor(activity, R.attr.textGrayColor));
            }
        }
    }

    /**
     * Restores the filter icon from the saved history-length preference, which falls back to 3
     * when the preference has never been set. For example, a stored 4 resolves the theme attribute
     * ic_listlen_30d_drawable to the drawable used for the button.
     */
    private void updateFilterIcon() {
        SharedPreferences sharedPref = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        int histLogLen = sharedPref.getInt(activity.getString(R.string.appShPref_viewHistoryLogLen), 3);
        int iconId = -1;
        switch (histLogLen){
            case 1:
                iconId = R.attr.ic_listlen_0d_drawable;
                break;
            case 2:
                iconId = R.attr.ic_listlen_2d_drawable;
                break;
            case 3:
                iconId = R.attr.ic_listlen_7d_drawable;
                break;
            case 4:
                iconId = R.attr.ic_listlen_30d_drawable;
                break;
            case 6:
                iconId = R.attr.ic_listlen_all_drawable;
                break;
        }
        ((ImageView)activity.findViewById(R.id.top_right_btn)).setImageResource(
                ThemeUtil.resolveResourceId(activity, iconId)
        );
    }

    /**
     * The ids come back in the same order as the items list, one per selected item.
     */
    public ArrayList<Long> getSelectedIds(){
        ArrayList<Long> selectedIds = new ArrayList<>();
        for(HistoryItem hi : items){
            if(hi.selected){
                selectedIds.add(hi.id);
            }
        }
        return selectedIds;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(HistoryViewHolder holder, int position) {
        // - get element from your dataset at this position
        // - replace the def content of the view with that element
        Calendar dueCal = Calendar.getInstance();
        // Only a positive due time is shown; zero or a negative value clears and hides the date
        // view.
        if (items.get(position).dueMillis > 0) {
            dueCal.setTimeInMillis(items.get(position).dueMillis);
            ((TextView) holder.row.findViewById(R.id.td_due_date_tv)).setText(
                    TimeFormatUtil.formatDate(activity,dueCal)
            );
            ((TextView) holder.row.findViewById(R.id.td_due_date_tv)).setVisibility(View.VISIBLE);
        } else {
            ((TextView) holder.row.findViewById(R.id.td_due_date_tv)).setText("");
            ((TextView) holder.row.findViewById(R.id.td_due_date_tv)).setVisibility(View.GONE);
        }

        ((TextView) holder.row.findViewById(R.id.grp_name_tv)).setText(
                items.get(position).groupName
        );
        ((TextView) holder.row.findViewById(R.id.grp_name_tv)).setVisibility(View.GONE);

        ((TextView) holder.row.findViewById(R.id.item_name_tv)).setText(
                items.get(position).itemName
        );
        ((TextView) holder.row.findViewById(R.id.updt_comment_tv)).setText(
                items.get(position).comment
        );
        // Styling runs after the texts are set, so that a recycled row takes the colours of its
        // new item and not those of its previous one.
        styleRow(holder, position);

        // The listener returns true for every event, so the row consumes the whole gesture and
        // handles taps itself.
        holder.row.setOnTouchListener(new View.OnTouchListener() {
            // The press start is kept per listener, so each bound row measures its own press
            // duration.
            long downTime;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    downTime = System.currentTimeMillis();
                    // This shows a temporary pressed highlight, which the CANCEL or UP handling
                    // below replaces.
                    holder.row.setBackgroundColor(0x55A9A9A9);
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // A cancelled press leaves the selected highlight of a selected row in place.
                    if(!items.get(position).selected){
                        holder.row.setBackgroundColor(0x00C0C0C0);
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // The press length decides the action. A 300 ms press counts as a tap, while a
                    // 900 ms press toggles selection.
                    if ((System.currentTimeMillis() - downTime) < 700) {
                        selectionMode = false;
                        // A tap on an unselected row hides the search field's keyboard, opens the
                        // footer and returns early, so styleRow is skipped. A tap on a selected
                        // row falls through and ends at showFooter below.
                        if(!items.get(position).selected){
                            holder.row.setBackgroundColor(0x00C0C0C0);
                            ThemeUtil.hideKeyboard(activity, activity.findViewById(R.id.search_etv));
                            activity.showFooter(items.get(position).id);
                            return true;
                        }
                    }else{
                        // A long press flips the selected flag. Clearing it also resets the
                        // background before styleRow repaints the row.
                        selectionMode = true;
                        if(items.get(position).selected){
                            items.get(position).selected = false;
                            holder.row.setBackgroundColor(0x00C0C0C0);
                        }else{
                            items.get(position).selected = true;
                        }
                    }
                    styleRow(holder, position);
                    if(selectionMode){
                        // hasSelection scans every item, so the button reflects selections made in
                        // any row, not only this one.
                        if(hasSelection()){
                            ((ImageView) activity.findViewById(R.id.top_right_btn)).setBackgroundResource(
                                    ThemeUtil.resolveResourceId(activity, R.attr.actHeaderSearchButtonBg)
                            );
                            activity.findViewById(R.id.top_right_btn).setClickable(true);
                            // The theme index picks the trash drawable: a white one below 4 and a
                            // black one otherwise.
                            if(ThemeUtil.getThemeIndex(activity) < 4) {
                                ((ImageView) activity.findViewById(R.id.top_right_btn)).setImageResource(R.drawable.ic_trash_white);
                            }else {
                                ((ImageView) activity.findViewById(R.id.top_right_btn)).setImageResource(R.drawable.ic_trash_black);
                            }
                        } else{
                            ((ImageView) activity.findViewById(R.id.top_right_btn)).setBackgroundResource(
                                    ThemeUtil.resolveResourceId(activity, R.attr.todoRowBackground)
                            );
                            activity.findViewById(R.id.top_right_btn).setClickable(false);
                            // Once the last selection is cleared, the button stops being clickable
                            // and shows the filter icon again.
                            updateFilterIcon();
                        }
                        // The footer stays hidden while selecting, so it never shows one item
                        // while several are marked.
                        activity.findViewById(R.id.fotter_infobar).setVisibility(View.GONE);
                    }else{
                        activity.showFooter(items.get(position).id);
                    }
                }
                return true;
            }
        });
    }

    /**
     * The row is inflated with attachToRoot false, because RecyclerView attaches the returned view
     * itself.
     */
    @Override
    public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Create a new view.
        LinearLayout v = (LinearLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.history_row, parent, false);

        HistoryViewHolder vh = new HistoryViewHolder(v);
        return vh;
    }

    @Override
    public int getItemCount() {
        // A null list reports zero rows instead of throwing.
        return items == null ? 0 : items.size();
    }

    /**
     * The scan stops at the first selected item; an empty list yields false.
     */
    public boolean hasSelection(){
        for(HistoryItem hi : items) {
            if(hi.selected){
                return true;
            }
        }
        return false;
    }
}
