/*
 * Each scroll position change is passed on, after the base class has handled it, to at most one
 * listener. Each setScrollListener call replaces that listener, and with none set the view scrolls
 * as a plain HorizontalScrollView.
 */
package gmin.app.weekplan.schoolplan.lt;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * A HorizontalScrollView that reports its scroll changes to its ScrollListener (HorizontalScrollSync).
 */
public class SyncedHorizontalScrollView extends HorizontalScrollView implements Scrollable {

    private ScrollListener scrollListener;

    public SyncedHorizontalScrollView(Context context) {
        super(context);
    }

    public SyncedHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SyncedHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setScrollListener(ScrollListener listener) {
        scrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // The view passes itself, so one listener can tell which of several synced views moved.
        if (scrollListener != null)
            scrollListener.onScrollChanged(this, l, t, oldl, oldt);
    }
}
