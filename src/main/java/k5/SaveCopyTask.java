package k5;

import android.app.Activity;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import gmin.app.weekplan.schoolplan.lt.ntbcp.BgWorkerDrive;

/**
 * Starts the cloud backup copy when the main screen is left with changes not yet uploaded. The
 * upload itself runs in BgWorkerDrive once a network is connected, so it outlives the activity.
 */
public class SaveCopyTask {

    /** Unique work name: a newer copy request replaces one still waiting. */
    public static final String WORK_NAME = "ntbcp";

    public void start(Activity activity) {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(BgWorkerDrive.class)
                .setConstraints(new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build())
                .build();
        WorkManager.getInstance(activity.getApplicationContext())
                .enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.REPLACE, request);
    }
}
