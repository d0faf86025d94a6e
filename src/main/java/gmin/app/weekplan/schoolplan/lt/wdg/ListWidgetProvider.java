/*
 * Builds each placed widget's list, backed by WidgetService, and makes taps on list items and on
 * the header open MainActivity. After that it arms the same next-day alarm as
 * DateChangeAlarmReceiver, with the same request code and data. An update and a receiver run on
 * the same day therefore leave one pending alarm, the later set replacing the earlier.
 */
package gmin.app.weekplan.schoolplan.lt.wdg;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.widget.RemoteViews;

import gmin.app.weekplan.schoolplan.lt.MainActivity;
import gmin.app.weekplan.schoolplan.lt.R;

import schedule.ui.DbHelper;

import java.util.Calendar;

/**
 * Implementation of App Widget functionality.
 */
public class ListWidgetProvider extends AppWidgetProvider {

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }


    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        DbHelper databaseHelper = new DbHelper(context);

        //update each of the widgets in the loop
        for(int i=0;i<appWidgetIds.length;i++)
        {
            // Each widget gets a fresh RemoteViews bound to its own service intent carrying that
            // widget's id.
            RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.list_widget);
            //creating the intent
            Intent svcIntent=new Intent(context, WidgetService.class);
            //passing the appwidget id to remoteviewsfactory
            svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
            //setting a unique Uri to the intent
            svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));
            //setting the adapter to listview of the widget
            view.setRemoteAdapter(R.id.widget_listv,svcIntent);
            // One activity PendingIntent with request code 0 serves as both the click template for
            // list items and the header's click action.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            view.setPendingIntentTemplate(R.id.widget_listv, pendingIntent);
            // Asks this widget's list factory to reload its data.
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds[i], R.id.widget_listv);

            view.setOnClickPendingIntent(R.id.widget_hdr_ll,pendingIntent);

            //sending the update all info to appwidget manager
            appWidgetManager.updateAppWidget(appWidgetIds[i], view);
        }

        // next run: one minute past midnight tomorrow
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        // Example: at 23:30 on the 31st of a month, the set calls give 00:01 on the 31st, and the
        // add moves it to the 1st of the next month, rolling over the month and year.
        cal.add(Calendar.DAY_OF_MONTH, 1);
        long millis = cal.getTimeInMillis();

        Intent newIntent = new Intent(context, DateChangeAlarmReceiver.class);

        AlarmManager am = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        int requestCode = (int) (( ( cal.getTimeInMillis()-1672531201000L ) /1000L/60L) % Integer.MAX_VALUE);
        newIntent.setData(Uri.parse("myalarms://"+requestCode));
        PendingIntent pending = PendingIntent.getBroadcast(context, requestCode, newIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // RTC_WAKEUP wakes the device at millis, though set may deliver the alarm later than asked
        // on newer Android versions.
        am.set(AlarmManager.RTC_WAKEUP, millis, pending);

        databaseHelper.close();
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public IBinder peekService(Context myContext, Intent service) {
        return super.peekService(myContext, service);
    }
}
