/*
 * Keeps two horizontally scrolling rows in step. attachHorizontalScroll registers both views with
 * one shared instance as their scroll listener. onScrollChanged then copies each reported position
 * onto every other registered view whose type matches the scroll direction, and uses a flag to
 * ignore the echo events that its own scrollTo calls cause.
 */
package gmin.app.weekplan.schoolplan.lt;

import android.app.Activity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.ScrollView;

import java.util.ArrayList;

public class HorizontalScrollSync implements ScrollListener {

    private ArrayList<Scrollable> scrollViews = new ArrayList<Scrollable>(4);
    /**
     * True while this instance is moving the other views. Their scrollTo calls fire
     * onScrollChanged again, and the early return while this is set stops that from recursing.
     */
    private volatile boolean syncing = false;
    private int direction = 1;

    public static void attachHorizontalScroll(Activity activity) {
        HorizontalScrollSync scrollSync = new HorizontalScrollSync();
        scrollSync.addScrollView((SyncedHorizontalScrollView) activity.findViewById(R.id.date_buttons_hscroll));
        scrollSync.addScrollView((SyncedHorizontalScrollView) activity.findViewById(R.id.reservation_rows_hscroll));
    }

    @Override
    public void onScrollChanged(View source, int x, int y, int oldX, int oldY) {
        // don't want to get into scrolling loop on each view separately
        if (syncing)
            return;

        syncing = true;

        // find the orientation of scrolling
        if (x != oldX) {
            // A change in x wins even if y changed too, so a diagonal move syncs only horizontal
            // views. A report with no change in either axis clears the flag and returns.
            direction = HORIZONTAL;
        } else if (y != oldY) {
            direction = VERTICAL;
        } else {
            syncing = false;
            return;
        }

        // re-position views accordingly
        for (Scrollable view : scrollViews) {
            // Every registered Scrollable must also be a View, or this cast throws.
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
