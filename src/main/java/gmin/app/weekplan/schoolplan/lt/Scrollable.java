package gmin.app.weekplan.schoolplan.lt;

/**
 * A view that can report its scroll changes to a single listener.
 */
interface Scrollable {
    /**
     * Sets listener.
     *
     * @param listener listener instance
     */
    void setScrollListener(ScrollListener listener);
}
