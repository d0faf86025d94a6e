package gmin.app.weekplan.schoolplan.lt.rmd;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.alarm.AlarmScheduler;

/**
 * Runs alarm checks for boot and restore requests passed in the "act" input value.
 */
public class BgWorker extends Worker {

    Context appContext;

    public BgWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        appContext = context;
    }

    static final String wta_ACT = "act";
    public static final String wta_ACT_FLDBOOT = "94_fdbt";
    public static final String wta_ACT_RESTORE = "kha_rtcgt8";

    @Override
    public Result doWork() {
        Data swd = this.getInputData();
        String act = swd.getString(wta_ACT);
        // A missing action fails with nothing done.
        if (act == null || act.isEmpty()) return Result.failure();

        // Both known actions reschedule due alarms the same way; unknown actions are ignored.
        if (act.equals(wta_ACT_FLDBOOT)) {
            new AlarmScheduler().checkDueAlarms(appContext);
        } else if (act.equals(wta_ACT_RESTORE)) {
            new AlarmScheduler().checkDueAlarms(appContext);
        }
        return Result.success();
    }
}
