package gmin.app.weekplan.schoolplan.lt.rmd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

/** Receives the schedule and volume alarms ("HAAT", extras sid, pid, at) and hands them to ServiceHpAv as "HAAO". */
public class RTCAlarmRcv4HpAv extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The null check comes first because equals is called on the action.
        if (intent.getAction() == null) return;
        if (!intent.getAction().equals("HAAT")) return;

        // The lock is taken here and released by the service once the due alarms are handled.
        ServiceHpAv.acquireWakeLock(context.getApplicationContext());
        Intent serviceIntent = new Intent(context, ServiceHpAv.class);
        serviceIntent.setAction("HAAO");
        // Missing extras pass on as -1.
        serviceIntent.putExtra("sid", intent.getLongExtra("sid", -1));
        serviceIntent.putExtra("pid", intent.getLongExtra("pid", -1));
        serviceIntent.putExtra("at", intent.getIntExtra("at", -1));
        // On Android 8 and later the service must call startForeground soon after this start.
        ContextCompat.startForegroundService(context, serviceIntent);
    }
}
