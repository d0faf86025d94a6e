/*
 * On a broadcast, clears the stored last alert beep time to 0 and the last set alarm id to -1. It
 * then enqueues a one-time BgWorker with ACTION_BOOT, which runs the due-alarm check in the
 * background.
 */
package gmin.app.weekplan.schoolplan.lt.rmd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import gmin.app.weekplan.schoolplan.lt.R;

//to restore scheduled alarms on phone reboots
public class BootCompleteReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        {//reset alarm data
            // A failure while resetting is ignored, so the work request below is still enqueued.
            try {
                SharedPreferences.Editor spe = context.
                        getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit();
                spe.putLong(context.getString(R.string.shPref_lastAlertBeepMs), 0)
                        .putInt(context.getString(R.string.shPref_lastSetAlarmID), -1).commit();} catch (Exception exc) {//do nothing
            }
        }

        // The action string is how BgWorker tells this request apart; without it, doWork fails.
        Data.Builder inputData = new Data.Builder();
        inputData.putString(BgWorker.KEY_ACTION, BgWorker.ACTION_BOOT);
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(BgWorker.class)
                .setInputData(inputData.build())
                .build();
        WorkManager workManager = WorkManager.getInstance(context);
        workManager.enqueue(request);
    }
}
