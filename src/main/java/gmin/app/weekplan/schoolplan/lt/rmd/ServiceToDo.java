/*
 * Runs as an IntentService that, for a TDAO action, holds a wake lock and a silent foreground
 * notice while AlarmScheduler checks due alarms, and offers a static helper that sets or cancels
 * exact alarms for to-do reminders. scheduleTodoReminders queries to-do entries from now on, keeps
 * up to three whose reminder time is more than 15 seconds ahead, and passes each to setTodoAlarm,
 * which rounds down to the whole minute and targets RTCAlarmRcv4ToDo. One static wake lock field
 * is shared by acquireWakeLock, releaseWakeLock and onDestroy.
 */
package gmin.app.weekplan.schoolplan.lt.rmd;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.AlarmManagerCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import power.BatteryOptimiserCheck;

import gmin.app.weekplan.schoolplan.lt.R;

import app.alarm.AlarmScheduler;

import schedule.ui.DbHelper;
import schedule.ui.ScheduleEntry;
import schedule.ui.TodoDao;

import java.util.Calendar;
import java.util.List;

/** ToDo alarm event processor */
public class ServiceToDo extends IntentService {

    /**
     * One lock per process for this class, separate from ServiceHpAv's; nulled after release.
     */
    private static PowerManager.WakeLock wakeLock;

    public ServiceToDo() {
        // IntentService uses this name for its worker thread.
        super("XTRTD");
    }

    // *** *** *** PUBLIC ROUTINES *** *** ***

    public static String getWakeLockTag() {
        return "wpst:lt:ALS643k91aB";
    }

    private void showForegroundNotice() {
        // Same silent channel and notice as ServiceHpAv, posted only on API 26 and later under
        // notification id 108.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Foreground notice
            String CHANNEL_ID = getString(R.string.text_NC_ID_BgProcessing);
            NotificationChannel chan = new NotificationChannel(CHANNEL_ID, getString(R.string.text_NCname_BgProcessing), NotificationManager.IMPORTANCE_NONE);
            chan.setShowBadge(false);
            Uri alarmSound = null; //Notification to be silent, intended for background processes, display indication only
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            chan.setSound(alarmSound, audioAttributes);
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this.getApplicationContext());
            notificationManager.createNotificationChannel(chan);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), CHANNEL_ID)
                    .setContentTitle(getString(R.string.app_name))
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_MIN)
                    .setSmallIcon(R.drawable.stbar_bgtask)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.app_ico))
                    .setSound(null, AudioManager.STREAM_NOTIFICATION)
                    .setContentText(getString(R.string.text_dataPreparation).replace(":", ""));
            Notification nf = notificationBuilder.build();
            startForeground(108, nf);
        }
    }

    /** Handle reminders of up to three upcoming to-do items. */
    public static void scheduleTodoReminders(Context ctx, Intent intent) {

        DbHelper oh = new DbHelper(ctx);

        List<ScheduleEntry> todolist;
        // Queries entries from the current time with no upper bound; the loop keeps the order the
        // query returns.
        todolist = TodoDao.queryByMode(System.currentTimeMillis(), Long.MAX_VALUE, ctx, oh, 1);

	int counter = 0;
        for (ScheduleEntry idv : todolist) {
            long remindAt = idv.getValues().getAsLong(ctx.getString(R.string.tc_td_rmd_ts));
            // -1 marks an entry without a reminder.
            if (remindAt == -1) continue;
            if (remindAt <= (System.currentTimeMillis() + 15000)) continue; // at least 15sec in future
            setTodoAlarm(ctx, intent, idv.getRowId(), remindAt);
	    counter++;
	// counter reaches 3 after the third reminder, ending the loop, so at most three alarms are set
	// or cancelled per call.
	if (counter > 2) break;
        }
        oh.close();
    }

    public static void releaseWakeLock(Context ctx) {
        // RELEASE wake lock
        if (wakeLock != null && wakeLock.isHeld()) {
            BatteryOptimiserCheck batteryOptimiserCheck = new BatteryOptimiserCheck();
            batteryOptimiserCheck.releaseWakeLock(ctx, wakeLock);
            wakeLock = null;
        }
    }

    private static void setTodoAlarm(Context ctx, Intent intent, long rowid, long rmdTime) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        Intent in = new Intent(ctx, RTCAlarmRcv4ToDo.class);
        Calendar cal = Calendar.getInstance();
	    cal.setTimeInMillis(rmdTime);
	    // Seconds and milliseconds are zeroed so the reminder fires on the whole minute.
	    cal.set(Calendar.SECOND, 0);
	    cal.set(Calendar.MILLISECOND, 0);
	    long triggerTime = cal.getTimeInMillis();

        // Minutes since a fixed millisecond offset plus one, e.g. a trigger 180,000 ms after the
        // offset gives 4, one more than ServiceHpAv's code for that minute; reminders in the same
        // minute share code and URI, so the later one updates the earlier PendingIntent.
        int req_id = (int) (((triggerTime - 1672531201000L) / (60000)) % Integer.MAX_VALUE) +1;
        in.setData(Uri.parse("myalarms://" + req_id));
        in.putExtra("tid", rowid);
        // Always 2 here, unlike the 0 or 1 forwarded by ServiceHpAv.
        in.putExtra("at", 2);
        in.setAction("TDAT");
        PendingIntent pIntent = PendingIntent.getBroadcast(ctx, req_id, in, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The "TDCA" action cancels the matching reminder instead of setting it.
        if (intent.getAction().equals("TDCA")) {
            // Cancelling matches only when rmdTime falls in the same minute as when the reminder
            // was set, since request code and URI derive from that minute.
            am.cancel(pIntent);
        } else {
            AlarmManagerCompat.setExactAndAllowWhileIdle(am, AlarmManager.RTC_WAKEUP, triggerTime, pIntent);
        }
    }

    /** Acquire the wake lock unless it is already held, and keep it in a static variable. */
    public static void acquireWakeLock(Context ctx) {
        // A lock is created only when none is held, so repeated calls keep a single lock.
        if (wakeLock == null || !wakeLock.isHeld()) {
            // GET WAKELOCK
            BatteryOptimiserCheck batteryOptimiserCheck = new BatteryOptimiserCheck();
            wakeLock = batteryOptimiserCheck.acquireWakeLock(ctx, getWakeLockTag());
        }
    }

    @Override
    public void onDestroy() {
        // RELEASE wake lock
        if (wakeLock != null && wakeLock.isHeld()) {
            // Releases a lock still held on destroy, covering a handler that did not reach its own
            // release.
            BatteryOptimiserCheck batteryOptimiserCheck = new BatteryOptimiserCheck();
            batteryOptimiserCheck.releaseWakeLock(getApplicationContext(), wakeLock);
            wakeLock = null;
        }

        super.onDestroy();
    }

    @Override
    public void onHandleIntent(Intent intent) {
        // Null or empty actions are ignored before the lock is taken.
        if (intent.getAction() == null) return;
        if (intent.getAction().isEmpty()) return;

        // The lock is held and the notice shown around the TDAO check; other actions only take and
        // drop the lock and show the notice.
        acquireWakeLock(getApplicationContext());
        showForegroundNotice();
        if (intent.getAction().equals("TDAO")) {
            new AlarmScheduler().checkDueAlarms(getApplicationContext());
        }
        // RELEASE wake lock
        releaseWakeLock(getApplicationContext());

    }

}
