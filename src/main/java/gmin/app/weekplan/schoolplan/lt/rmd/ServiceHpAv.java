/*
 * Runs as an IntentService that, for a HAAO action, holds a wake lock and a silent foreground
 * notice while AlarmScheduler checks due alarms, and offers static helpers that set or cancel
 * exact RTC alarms. scheduleAlarms first has loadWeekAlarms rebuild the shared dayAlarms lists
 * from the schedule database, then walks from today through the following week picking at most
 * three future entries, and hands each to setAlarm, which targets RTCAlarmRcv4HpAv. The wake lock
 * is one static field shared by acquireWakeLock, releaseWakeLock and onDestroy, so an acquire
 * while it is held does nothing.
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

import schedule.DayAlarm;
import schedule.ui.DbHelper;
import schedule.ui.ScheduleEntry;
import schedule.ui.ScheduleDao;
import schedule.ui.TimeFormatUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** HpAv alarm event processor */
public class ServiceHpAv extends IntentService {

    /**
     * Shared by every instance and by the static helpers; set by acquireWakeLock and set back to
     * null once released, so a later acquire creates a new lock.
     */
    private static PowerManager.WakeLock wakeLock;
    /**
     * Pending alarms per weekday, index 0 for Sunday through 6 for Saturday as mapped in
     * loadWeekAlarms; each scheduleAlarms call clears and refills it, so it only reflects the
     * latest load.
     */
    static ArrayList<DayAlarm>[] dayAlarms = new ArrayList[]{
            new ArrayList(), new ArrayList(), new ArrayList(), new ArrayList(),
            new ArrayList(), new ArrayList(), new ArrayList()
    };

    public ServiceHpAv() {
        // IntentService uses this name for its worker thread.
        super("XTRHAV");
    }

    /** Add non-null recurring alarms to pending alarms. */
    private static void addDayAlarms(DayAlarm[] alarmsOfTime) {
		if (dayAlarms == null) return;
        // Null slots are skipped, so a 7-slot array built for one alarm time adds at most one
        // DayAlarm per weekday; the array must have at least seven entries.
        for (int i = 0; i <= 6; i++) {
            if (alarmsOfTime[i] != null) {
                dayAlarms[i].add(alarmsOfTime[i]);
            }
        }
    }

    // *** *** *** PUBLIC ROUTINES *** *** ***

    public static String getWakeLockTag() {
        // Tag given to the wake lock; it differs from the one ServiceToDo uses.
        return "wpst:lt:ALS643k92aC";
    }

    /** Show foreground notice to indicate that background processing is on. */
    private void showForegroundNotice() {
        // Only on API 26 and later, where notification channels exist; on older versions no
        // foreground notice is posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = getString(R.string.text_NC_ID_BgProcessing);
            // IMPORTANCE_NONE, no badge and, below, a null sound keep the channel from alerting
            // the user.
            NotificationChannel chan = new NotificationChannel(CHANNEL_ID, getString(R.string.text_NCname_BgProcessing), NotificationManager.IMPORTANCE_NONE);
            chan.setShowBadge(false);
            Uri alarmSound = null; //Notification to be silent, intended for background processes, display indication only
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            chan.setSound(alarmSound, audioAttributes);
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
            notificationManager.createNotificationChannel(chan);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                    .setContentTitle(getString(R.string.app_name))
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_MIN)
                    .setSmallIcon(R.drawable.stbar_bgtask)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.app_ico))
                    .setSound(null, AudioManager.STREAM_NOTIFICATION)
                    .setContentText(getString(R.string.text_dataPreparation).replace(":", ""));
            Notification nf = notificationBuilder.build();
            // Id 108 is the same notification id that ServiceToDo uses.
            startForeground(108, nf);
        }
    }

    /** SCHEDULE the next 3 upcoming alarms (the "at" extra selects today's or tomorrow's list). */
    public static void scheduleAlarms(Context ctx, Intent intent) {

        // GET TOMORROW, if requested in intent
        int tomorrowYes = -1;
        // Without an "at" extra tomorrowYes stays -1, and loadWeekAlarms then leaves every day
        // list empty, so nothing is set or cancelled; 0 and 1 choose which list is queried.
        if (intent != null && intent.hasExtra("at")) {
            tomorrowYes = intent.getIntExtra("at", -1);
        }

        // READ ALARMS
        loadWeekAlarms(ctx, tomorrowYes);

        // GRAB 3 UPCOMING "on alarm" EVENTS
        Calendar cal = Calendar.getInstance();
        // Time of day as hour*100+minute, e.g. 14:05 gives 1405, the form in which stored timeCode
        // values are compared.
        int today_hhmm = (cal.get(Calendar.HOUR_OF_DAY) * 100) + cal.get(Calendar.MINUTE);
        int today_week_day = -1;
        // today_week_day ends as today's index only if toWeekIndex maps it into 0..6; otherwise it
        // stays -1 and the method returns without scheduling.
        for (int i = 0; i <= 6; i++) {
            if (TimeFormatUtil.toWeekIndex(cal.get(Calendar.DAY_OF_WEEK)) == i)
                today_week_day = TimeFormatUtil.toWeekIndex(cal.get(Calendar.DAY_OF_WEEK));
        }

        if (today_week_day == -1) return;
        DayAlarm[] todays_alarms = new DayAlarm[3];
        for (int i = 0; i < 3; i++) {
            todays_alarms[i] = null;
        }
        // cur_day counts days walked from today (0 is today); how_many counts picks, capped at 3;
        // atHalt stops the outer loop once the cap is reached.
        int cur_day = 0;
        int how_many = 0;
	boolean atHalt = false;
	
        // WALK TODAY FORWARD (ONE WEEK PERIOD)
        while (cur_day < 7 && how_many < 3 && !atHalt) {
            // PICKING UP PROPER ITEMS
            for (int i = 0; i < dayAlarms[today_week_day].size(); i++) {
                int timeCode = dayAlarms[today_week_day].get(i).timeCode;
                // Within one day entries are taken in the order loadWeekAlarms added them, which
                // follows the database query, not necessarily time order.
                long triggerTime = TimeFormatUtil.nextOccurrenceMillis(timeCode, dayAlarms[today_week_day].get(i).dayIndex);
                // Besides skipping timeCode -1, the trigger must be more than one second ahead.
                // Example at 14:30 on day 0: an entry with timeCode 1400 is rejected, while one
                // with 1500 is kept if its trigger time is also in the future.
                if (timeCode != -1 && triggerTime > (System.currentTimeMillis() + 1000) && how_many < 3
                        && !(cur_day == 0 && timeCode <= today_hhmm)
                        ) {  // we don't want to pick today's past alarms
                    todays_alarms[how_many] = dayAlarms[today_week_day].get(i);
                    how_many++;
                    if (how_many >= 3) {
                        atHalt = true;
                        break;
                    }
                }
            }
            // ADVANCE DAY AND REPEAT
            cur_day++;
            // Wraps from Saturday (6) to Sunday (0), so starting at index 4 the walk visits 4, 5,
            // 6, 0, 1, 2, 3.
            if (today_week_day < 6) {
                today_week_day++;
            } else {
                today_week_day = 0;
            }
        }

        // NOW REGISTER ALARMS
        for (int i = 0; i < 3; i++) {
            // Only filled slots are registered, in pick order; each call sets or cancels depending
            // on the passed intent's action, and tomorrowYes is forwarded to the receiver.
            if (todays_alarms[i] != null) {
                setAlarm(ctx, intent, todays_alarms[i].rowId, todays_alarms[i].profileId,
                        todays_alarms[i].timeCode, todays_alarms[i].dayIndex, tomorrowYes);
            }
        }
    }

    /** Read the pending alarms of the week. */
    private static void loadWeekAlarms(Context ctx, int tomorrowIs) {
        // read alarms from db into temp array
        DbHelper oh = new DbHelper(ctx);

        // Clearing first means a call with an unsupported tomorrowIs value leaves all seven lists
        // empty rather than stale.
        for (int i = 0; i <= 6; i++) {
            dayAlarms[i].clear();
        }

        if ((tomorrowIs != 1) && (tomorrowIs != 0)) return;

        Calendar cal = Calendar.getInstance();

        // Holds at most one DayAlarm per weekday for the alarm time currently being read; it is
        // flushed into dayAlarms whenever that time changes.
        DayAlarm[] tmp_array = new DayAlarm[7];
        for (int i = 0; i < 7; i++) {
            tmp_array[i] = null;
        }

	// READ BASIC LIST
        List<ScheduleEntry> alarm_db = ScheduleDao.queryByKind(
            (tomorrowIs == 0 ? 0 : 1),
            1,
            ctx, oh);
        // -1 marks that no entry has been read yet; the first entry then flushes an all-null
        // array, which adds nothing.
        int last_event_time = -1;
        // Entries are grouped by consecutive equal alarm time, so two entries with the same time
        // merge into one group only when the query returns them next to each other.
        for (ScheduleEntry idv : alarm_db) {

            // NEW ALARM TIME: FLUSH ALARMS COLLECTED FOR THE PREVIOUS TIME
            if (last_event_time != idv.getValues().getAsInteger(ctx.getString(R.string.tc_sch_rtcalarm_hrmin))) { // not same
                // ADD ALL ALARMS FOR ALARM PERIOD
                addDayAlarms(tmp_array);

                // RESET ARRAY
                for (int i = 0; i < 7; i++) {
                    tmp_array[i] = null;
                }
            }


            DayAlarm da;
            // Moves the calendar to the Sunday of its current week; adding one day per pass then
            // visits Sunday to Saturday once each, matching arr_day 0..6.
            cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY); // begin at sunday
            int arr_day = 0;
            boolean isAlarmToday = false;
            for (int i = 0; i < 7; i++) {
                switch (cal.get(Calendar.DAY_OF_WEEK)) {
                    case Calendar.SUNDAY:
                        arr_day = 0; // SUNDAY - first day 0
                        if (idv.getValues().getAsInteger(ctx.getString(R.string.tc_sch_sun)) == 1) isAlarmToday = true;
                        break;
                    case Calendar.MONDAY:
                        arr_day = 1; // MONDAY - first day 0
                        if (idv.getValues().getAsInteger(ctx.getString(R.string.tc_sch_mon)) == 1) isAlarmToday = true;
                        break;
                    case Calendar.TUESDAY:
                        arr_day = 2; // TUESDAY
                        if (idv.getValues().getAsInteger(ctx.getString(R.string.tc_sch_tue)) == 1) isAlarmToday = true;
                        break;
                    case Calendar.WEDNESDAY:
                        arr_day = 3; // WEDNESDAY
                        if (idv.getValues().getAsInteger(ctx.getString(R.string.tc_sch_wed)) == 1) isAlarmToday = true;
                        break;
                    case Calendar.THURSDAY:
                        arr_day = 4; // THURSDAY
                        if (idv.getValues().getAsInteger(ctx.getString(R.string.tc_sch_thu)) == 1) isAlarmToday = true;
                        break;
                    case Calendar.FRIDAY:
                        arr_day = 5; // FRIDAY
                        if (idv.getValues().getAsInteger(ctx.getString(R.string.tc_sch_fri)) == 1) isAlarmToday = true;
                        break;
                    case Calendar.SATURDAY:
                        arr_day = 6; // SATURDAY
                        if (idv.getValues().getAsInteger(ctx.getString(R.string.tc_sch_sat)) == 1) isAlarmToday = true;
                        break;
                    default:
                        arr_day = -1;
                        break;
                }
                // If this weekday's slot is already filled for the current time, the empty branch
                // keeps the first entry and drops the later one; two adjacent 0800 entries both on
                // Monday yield only the first entry's DayAlarm.
                if (isAlarmToday && (tmp_array[arr_day] != null)) {
                } else if (isAlarmToday) { // *!*!*! register alarm HERE

               // ADD ALARM
                    da = new DayAlarm(idv.getRowId(),
                            idv.getValues().getAsLong(ctx.getString(R.string.tc_sch_profile_id)),
                            arr_day,
                            idv.getValues().getAsInteger(ctx.getString(R.string.tc_sch_rtcalarm_hrmin))
                    );

                    tmp_array[arr_day] = da;
                }
                cal.add(Calendar.DATE, 1);
                // Reset so each day's flag comes only from its own column.
                isAlarmToday = false;
            }

            // Kept for the next entry's comparison and for the final flush.
            last_event_time = idv.getValues().getAsInteger(ctx.getString(R.string.tc_sch_rtcalarm_hrmin));
        }
        // The last group is added only when its time lies in 0..2399; with no entries
        // last_event_time is still -1, so nothing is added.
        if ((last_event_time >= 0) && (last_event_time < 2400)) {
            // ADD ALARMS
            addDayAlarms(tmp_array);
            // RESET ARRAY
            for (int i = 0; i < 7; i++) {
                tmp_array[i] = null;
            }
        }
    }

    public static void releaseWakeLock(Context ctx) {
        // RELEASE wake lock
        if (wakeLock != null && wakeLock.isHeld()) {
            // Release goes through BatteryOptimiserCheck, and the field is nulled so the next
            // acquireWakeLock makes a new lock.
            BatteryOptimiserCheck batteryOptimiserCheck = new BatteryOptimiserCheck();
            batteryOptimiserCheck.releaseWakeLock(ctx, wakeLock);
            wakeLock = null;
        }
    }

    /** Set up an alarm event for a certain day and time. */
    private static void setAlarm(Context ctx, Intent intent, long rowid, long profile_id, int timecode, int dayindex, int tomorrow) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        Intent in = new Intent(ctx, RTCAlarmRcv4HpAv.class);
        long triggerTime = TimeFormatUtil.nextOccurrenceMillis(timecode, dayindex);
        // Returns without setting or cancelling when the next occurrence is within 100 ms of now.
        if (triggerTime <= (System.currentTimeMillis() + 100)) return;

        // Request code is the number of whole minutes since a fixed millisecond offset, e.g. a
        // trigger 180,000 ms after that offset gives 3; two alarms in the same minute get the same
        // code.
        int req_id = (int) (((triggerTime - 1672531201000L) / (60000)) % Integer.MAX_VALUE);
        // The code also goes into the data URI, so intents for different minutes never match,
        // while a second alarm in the same minute updates the first PendingIntent's extras through
        // FLAG_UPDATE_CURRENT and replaces its alarm.
        in.setData(Uri.parse("myalarms://" + req_id));
        in.putExtra("sid", rowid);
        in.putExtra("pid", profile_id);
        in.putExtra("at", tomorrow);
        in.setAction("HAAT");
        PendingIntent pIntent = PendingIntent.getBroadcast(ctx, req_id, in, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // A HACA action cancels the alarm for the same minute, which matches only when timecode
        // and dayindex give the same trigger time as when it was set; the intent's action must be
        // non-null here.
        if (intent.getAction().equals("HACA")) {
            am.cancel(pIntent);
        } else {
		AlarmManagerCompat.setExactAndAllowWhileIdle(am, AlarmManager.RTC_WAKEUP,
                    triggerTime, pIntent);
        }
    }

    /** Acquire the wake lock unless it is already held, and keep it in a static variable. */
    public static void acquireWakeLock(Context ctx) {
        // A lock is created only when none is held, so repeated calls before a release keep a
        // single lock.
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
            // Releases a lock still held when the service is destroyed, covering a handler that
            // did not reach its own release.
            BatteryOptimiserCheck batteryOptimiserCheck = new BatteryOptimiserCheck();
            batteryOptimiserCheck.releaseWakeLock(getApplicationContext(), wakeLock);
            wakeLock = null;
        }

        super.onDestroy();
    }

    @Override
    public void onHandleIntent(Intent intent) {
        // Intents with a null or empty action are ignored before any lock or notice is taken.
        if (intent.getAction() == null) return;
        if (intent.getAction().isEmpty()) return;

        // The lock is held and the foreground notice shown before the check and released after it;
        // other non-empty actions only take and drop the lock and show the notice.
        acquireWakeLock(getApplicationContext());
        showForegroundNotice();
        if (intent.getAction().equals("HAAO")) {
            new AlarmScheduler().checkDueAlarms(getApplicationContext());
        }
        // RELEASE wake lock
        releaseWakeLock(getApplicationContext());

    }

}
