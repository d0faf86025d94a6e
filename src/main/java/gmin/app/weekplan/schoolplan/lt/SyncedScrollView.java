/*
 * The vertical counterpart: onScrollChanged first lets ScrollView update itself, then forwards the
 * new and old offsets to the listener, if one is set. Calling setScrollListener again replaces it,
 * and null turns forwarding off.
 */
package gmin.app.weekplan.schoolplan.lt;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that reports its scroll changes to its ScrollListener (VerticalScrollSync).
 */
public class SyncedScrollView extends ScrollView implements Scrollable {

    private ScrollListener scrollListener;

    public SyncedScrollView(Context context) {
        super(context);
    }

    public SyncedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SyncedScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setScrollListener(ScrollListener listener) {
        scrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Passing this lets one listener map each event to its source.
        if (scrollListener != null)
            scrollListener.onScrollChanged(this, l, t, oldl, oldt);
    }
}
