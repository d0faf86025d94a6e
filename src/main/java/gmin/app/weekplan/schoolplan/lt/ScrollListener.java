/*
 * Callback through which a scrolled view reports its new and previous offsets.
 */
package gmin.app.weekplan.schoolplan.lt;

import android.view.View;

interface ScrollListener {

    void onScrollChanged(View source, int left, int top, int oldLeft, int oldTop);
}
