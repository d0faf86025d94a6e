package lifecycle;

import android.view.View;
import android.view.ViewGroup;

/**
 * Follows an activity's lifecycle for one view it shows (such as an ad banner): hidden while the
 * activity is paused, shown again on resume, taken out of its parent on destroy.
 */
public class LifecycleHelper {

    private final View view;

    public LifecycleHelper(View view) {
        this.view = view;
    }

    public void pause() {
        // INVISIBLE keeps the view's space in the layout, so nothing around it shifts while
        // paused.
        view.setVisibility(View.INVISIBLE);
    }

    public void resume() {
        view.setVisibility(View.VISIBLE);
    }

    public void destroy() {
        // A detached view has no ViewGroup parent, so a second destroy does nothing.
        if (view.getParent() instanceof ViewGroup)
            ((ViewGroup) view.getParent()).removeView(view);
    }
}
