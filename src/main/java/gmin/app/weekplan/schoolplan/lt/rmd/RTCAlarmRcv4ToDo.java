package gmin.app.weekplan.schoolplan.lt.rmd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

/** Receives the to-do reminder alarms ("TDAT", extras tid, at = 2) and hands them to ServiceToDo as "TDAO". */
public class RTCAlarmRcv4ToDo extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction() == null) return;
        // Intents with any other action, or none, are ignored.
        if (!intent.getAction().equals("TDAT")) return;

        // The lock is taken here and released by the service once the due reminders are handled.
        ServiceToDo.acquireWakeLock(context.getApplicationContext());
        Intent serviceIntent = new Intent(context, ServiceToDo.class);
        serviceIntent.setAction("TDAO");
        serviceIntent.putExtra("tid", intent.getLongExtra("tid", -1));
        // A missing at passes on as 2, not -1.
        serviceIntent.putExtra("at", intent.getIntExtra("at", 2));
        // On Android 8 and later the service must call startForeground soon after this start.
        ContextCompat.startForegroundService(context, serviceIntent);
    }
}
