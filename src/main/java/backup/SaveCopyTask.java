package backup;

import android.app.Activity;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import gmin.app.weekplan.schoolplan.lt.ntbcp.BgWorkerDrive;

/**
 * Starts the cloud backup copy when the main screen is left with changes not yet uploaded. The
 * upload runs in BgWorkerDrive through WorkManager, so it outlives the activity; an upload that
 * fails (e.g. offline) stays pending and is tried again on the next exit.
 */
public class SaveCopyTask {

    /** Unique work name: a newer copy request replaces one still waiting. */
    public static final String WORK_NAME = "ntbcp";

    public void start(Activity activity) {
        // No constraints are set, so the worker may start while offline.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(BgWorkerDrive.class).build();
        // The application context keeps the queued work from holding the activity.
        WorkManager.getInstance(activity.getApplicationContext())
                .enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.REPLACE, request);
    }
}
