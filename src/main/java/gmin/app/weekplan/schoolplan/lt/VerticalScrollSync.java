/*
 * Keeps two vertically scrolling views in step. attachVerticalScroll registers both with one
 * shared instance as their scroll listener. onScrollChanged copies each reported position onto
 * every other registered view whose type fits the scroll direction, with a guard flag that
 * swallows the events its own scrollTo calls trigger.
 */
package gmin.app.weekplan.schoolplan.lt;

import android.app.Activity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.ScrollView;

import java.util.ArrayList;

public class VerticalScrollSync implements ScrollListener {

    private ArrayList<Scrollable> scrollViews = new ArrayList<Scrollable>(4);
    /**
     * Set for the length of one sync pass, so the onScrollChanged calls caused by moving the other
     * views return at once instead of looping.
     */
    private volatile boolean syncing = false;
    private int direction = 1;

    public static void attachVerticalScroll(Activity activity) {
        VerticalScrollSync scrollSync = new VerticalScrollSync();
        scrollSync.addScrollView((SyncedScrollView) activity.findViewById(R.id.srvcs_vscroll));
        scrollSync.addScrollView((SyncedScrollView) activity.findViewById(R.id.reservation_rows_vscroll));
    }

    @Override
    public void onScrollChanged(View source, int x, int y, int oldX, int oldY) {
        // don't want to get into scrolling loop on each view separately
        if (syncing)
            return;

        syncing = true;

        // find the orientation of scrolling
        if (x != oldX) {
            // Horizontal takes precedence when both axes moved, and a report with no movement
            // clears the flag and stops.
            direction = HORIZONTAL;
        } else if (y != oldY) {
            direction = VERTICAL;
        } else {
            syncing = false;
            return;
        }

        // re-position views accordingly
        for (Scrollable view : scrollViews) {
            // Registered Scrollables are assumed to be Views; any other implementation makes this
            // cast throw.
            View v = (View)view;
            if (v == source) continue;
            if (direction == HORIZONTAL && v instanceof HorizontalScrollView
                    || direction == VERTICAL && v instanceof ScrollView
                    || direction == VERTICAL && v instanceof ListView)
                v.scrollTo(x, y);
        }
        syncing = false;
    }

    public void addScrollView(Scrollable view) {
        scrollViews.add(view);
        // inform the view that we are interested in the events
        view.setScrollListener(this);
    }

    private final static int HORIZONTAL = 1;
    private final static int VERTICAL = 2;
}
