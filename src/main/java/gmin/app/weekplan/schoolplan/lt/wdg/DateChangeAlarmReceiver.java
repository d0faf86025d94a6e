/*
 * Handles the daily alarm: it tells every ListWidgetProvider widget to reload its list, then arms
 * the same alarm for the next day. The refresh therefore repeats once a day, a chain that
 * ListWidgetProvider.onUpdate also starts.
 */
package gmin.app.weekplan.schoolplan.lt.wdg;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import gmin.app.weekplan.schoolplan.lt.R;

import java.util.Calendar;

public class DateChangeAlarmReceiver extends BroadcastReceiver {

    public DateChangeAlarmReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Context c = context.getApplicationContext();
        AppWidgetManager mgr = AppWidgetManager.getInstance(c);
        ComponentName cn = new ComponentName(c, ListWidgetProvider.class);
        int[] appWidgetIds = mgr.getAppWidgetIds(cn);

        mgr.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.widget_listv);

        // next run: one minute past midnight tomorrow
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.add(Calendar.DAY_OF_MONTH, 1);
        long millis = cal.getTimeInMillis();

        Intent newIntent = new Intent(context, DateChangeAlarmReceiver.class);

        AlarmManager am=(AlarmManager)context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        // The code counts the minutes from a fixed offset to the target time, so each day gets its
        // own code. Dividing down to minutes drops the milliseconds left in cal.
        int requestCode = (int) (( ( cal.getTimeInMillis()-1672531201000L ) /1000L/60L) % Integer.MAX_VALUE);
        newIntent.setData(Uri.parse("myalarms://"+requestCode));
        PendingIntent pending = PendingIntent.getBroadcast(context, requestCode, newIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        am.set(AlarmManager.RTC_WAKEUP, millis, pending);
    }
}
