package gmin.app.weekplan.schoolplan.lt.rmd;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import app.alarm.NotificationHelper;

import gmin.app.weekplan.schoolplan.lt.R;

import schedule.ui.DbHelper;
import schedule.ui.ScheduleDao;
import schedule.ui.VolumeProfileStore;
import schedule.ui.VolumeRestorer;

public class ServiceAVtask extends Service {
    public ServiceAVtask() {
    }

    public class TaskBinder extends Binder {
    }

    private final IBinder binder = new TaskBinder();

    @Override
    public IBinder onBind(Intent i) {
        return binder;
    }

    /** Foreground notice that a start by startForegroundService requires. */
    private void showForegroundNotice() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = getString(R.string.text_NC_ID_BgProcessing);
            NotificationChannel chan = new NotificationChannel(CHANNEL_ID, getString(R.string.text_NCname_BgProcessing), NotificationManager.IMPORTANCE_NONE);
            chan.setShowBadge(false);
            NotificationManagerCompat.from(getApplicationContext()).createNotificationChannel(chan);
            startForeground(109, new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                    .setContentTitle(getString(R.string.app_name))
                    .setPriority(NotificationCompat.PRIORITY_MIN)
                    .setSmallIcon(R.drawable.stbar_bgtask)
                    .build());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // AlarmScheduler starts this service with startForegroundService: go foreground at once;
        // the work below runs synchronously here, so the notice is dropped again right away and the
        // service stops once this call returns.
        showForegroundNotice();
        stopForeground(true);
        stopSelf(startId);
        // Both a schedule id "sid" and a volume profile id "pid" are required; otherwise nothing
        // happens (as on a restart, which passes no intent).
        if (intent == null || !intent.hasExtra("sid")) return super.onStartCommand(intent, flags, startId);
        if (!intent.hasExtra("pid")) return super.onStartCommand(intent, flags, startId);

        DbHelper dbh = new DbHelper(getApplicationContext());
        ContentValues cv = ScheduleDao.loadValues(
                intent.getLongExtra("sid", -1), getApplicationContext(), dbh);
        ContentValues vp = VolumeProfileStore.getValuesById(
                intent.getLongExtra("pid", -1), getApplicationContext(), dbh);
        // Ends quietly if either the schedule or the profile record is missing.
        if (cv == null || cv.size() == 0)
            return super.onStartCommand(intent, flags, startId);

        if (vp == null || vp.size() == 0)
            return super.onStartCommand(intent, flags, startId);


        // Uses the schedule name as notification text, falling back to the volume profile name
        // when empty.
        String ntfLabel = cv.getAsString(getString(R.string.tc_sch_name));
        if (ntfLabel == null || ntfLabel.isEmpty()) {
            ntfLabel = vp.getAsString(getString(R.string.tc_vp_name));
        }

        // Notification id 17002 is fixed, so each run replaces the previous notice.
        NotificationHelper.postNotification(getApplicationContext(),
                getString(R.string.text_NC_ID_Notifications_stbar),
                getString(R.string.text_NCname_Notifications_stbar),
                ntfLabel, 17002
                , 1);

        // If applying the volume profile fails, the notification already shown is taken back.
        try {
            VolumeRestorer.restoreVolumes(getApplicationContext(),
                    intent.getLongExtra("pid", -1));
        } catch (Exception e) {
            NotificationManagerCompat.from(getApplicationContext()).cancel(17002);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent i) {

        return super.onUnbind(i);
    }
}
