/*
 * Runs AlarmScheduler.checkDueAlarms when it is enqueued with a boot or restore action under key
 * "act". Both actions run the same check. Any other non-empty action succeeds with nothing done.
 */
package gmin.app.weekplan.schoolplan.lt.rmd;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.alarm.AlarmScheduler;

public class BgWorker extends Worker {

    Context appContext;

    public BgWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        appContext = context;
    }

    /**
     * BgWorkerAudio and BootCompleteReceiver also read or write input data under this key.
     */
    static final String KEY_ACTION = "act";
    public static final String ACTION_BOOT = "94_fdbt";
    public static final String ACTION_RESTORE = "kha_rtcgt8";

    @Override
    public Result doWork() {
        Data input = this.getInputData();
        String act = input.getString(KEY_ACTION);
        // A missing action fails with nothing done.
        if (act == null || act.isEmpty()) return Result.failure();

        if (act.equals(ACTION_BOOT)) {
            new AlarmScheduler().checkDueAlarms(appContext);
        } else if (act.equals(ACTION_RESTORE)) {
            new AlarmScheduler().checkDueAlarms(appContext);
        }
        return Result.success();
    }
}
