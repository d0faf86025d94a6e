/*
 * Stops a ringing alert when it receives action "BE". It clears "alen" so the playback loop ends
 * at its next check, releases the shared wake lock, and stops AlarmAudioService. Every other
 * action, and a null action, is ignored.
 */
package gmin.app.weekplan.schoolplan.lt.rmd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class RTCAlarmRcv4Beep extends BroadcastReceiver {
    String className = getClass().getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction() == null) return;

        String action = intent.getAction();
        if (action.equals("BE")) {//stop the running alert
            SharedPreferences.Editor spe = context.
                    getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit();
            // commit writes synchronously, so the flag is false before the service is stopped.
            spe.putBoolean("alen", false).commit();

            // The lock is static, so it can be released here even if the thread that acquired it
            // is still sleeping.
            AlarmAudioService.releaseWakeLock(context);
            Intent tintent = new Intent(context, AlarmAudioService.class);
            context.stopService(tintent);
        }
    }
}
