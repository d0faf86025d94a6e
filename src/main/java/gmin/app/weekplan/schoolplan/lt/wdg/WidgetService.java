/*
 * Gives each widget's list a WidgetViewsFactory built from the application context and the bound
 * service intent.
 */
package gmin.app.weekplan.schoolplan.lt.wdg;

import android.content.Intent;
import android.widget.RemoteViewsService;

import widgets.WidgetViewsFactory;

public class WidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new WidgetViewsFactory(getApplicationContext(),intent);
    }
}
