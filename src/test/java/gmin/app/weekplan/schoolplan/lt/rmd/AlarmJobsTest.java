/*
 * Exercises the app's alarm jobs end to end under Robolectric. Each test stores timetable items or
 * tasks through the DAOs and asks AlarmScheduler, ServiceHpAv or ServiceToDo to arm alarms. It
 * then finds the armed alarm on the shadow AlarmManager, sleeps in real time until the alarm is
 * due, fires it, and runs whichever service the receiver started. setUp seeds the database and the
 * reminder config before every test. The @After method clears WorkManager's static instances, so
 * the boot test's own WorkManager does not outlive it. The helpers match alarms by receiver class
 * and whole second, take started services off the shadow application's queue in order, and look up
 * notifications by title.
 */
package gmin.app.weekplan.schoolplan.lt.rmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.List;

import app.alarm.AlarmScheduler;
import gmin.app.weekplan.schoolplan.lt.R;
import schedule.ui.DatabaseInitializer;
import schedule.ui.DbHelper;
import schedule.ui.ScheduleDao;
import schedule.ui.ScheduleEntry;
import schedule.ui.TimeFormatUtil;
import schedule.ui.TodoDao;
import schedule.ui.VolumeProfileStore;

/**
 * Reminders, scheduled volume profiles, boot re-arming and re-arming after a restore, delivered
 * as Android would: the armed alarm's PendingIntent is fired once its (real) time has come, the
 * services the receivers start are run, the notification's delete intent is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmJobsTest {

    /**
     * Reminder tone URI written into the config; setUp registers it with ShadowMediaPlayer so the
     * audio service can prepare and play it with no real file behind it.
     */
    private static final String TONE = "file:///sdcard/Ringtones/tone.ogg";

    /**
     * Set afresh in setUp for every test; dbh is the helper handed to each DAO call.
     */
    private Application app;
    private DbHelper dbh;
    private AlarmManager alarmManager;
    private AudioManager audio;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The app's alarms follow the wall clock (Calendar, System.currentTimeMillis): keep the
        // few minutes a test spans inside one day.
        while (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) == 23
                && Calendar.getInstance().get(Calendar.MINUTE) >= 56)
            Thread.sleep(1000);
        // The database is seeded before any setConfig call, since those calls write into the
        // config this initialization sets up.
        new DatabaseInitializer(app).initialize("en");
        dbh = new DbHelper(app);
        alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The reminder path reads these values: volume 5 is what the task reminder test later
        // expects on STREAM_MUSIC, and the 100 ms alert period replaces the seeded 15000.
        setConfig(R.string.appCfg_rmdToneUriStr, TONE);
        setConfig(R.string.appCfg_rmdVolume, "5");
        setConfig(R.string.appCfg_alertPeriodMs, "100");
        // A 60000 ms duration with no preparation delay lets the shadow player start at once and
        // keep playing for the whole of a test.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(TONE)),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    /**
     * WorkManagerImpl keeps its instance in these two private statics; both are nulled by
     * reflection, or getInstance would hand back the instance bound to an earlier test's
     * Application. The boot test also calls this method before WorkManager.initialize, which
     * refuses to run while an instance exists.
     */
    @After
    public void forgetWorkManager() throws Exception {
        for (String name : new String[] {"sDelegatedInstance", "sDefaultInstance"}) {
            Field f = WorkManagerImpl.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    // ---- data, through the app's own DAOs ----

    private void setConfig(int key, String value) {
        // The resource string is the config row's key, so each setting is looked up by its
        // resource id's text.
        DatabaseInitializer.updateConfigValue(app, dbh, app.getString(key), value);
    }

    /** Start of the minute that lies at least the scheduler's 25 s lead ahead, plus extra minutes. */
    private static Calendar nextMinute(int extraMinutes) {
        // Worked example: 10:15:40 plus 30 s gives 10:16:10, plus one minute gives 10:17:10, and
        // zeroing the seconds gives 10:17:00, 80 s ahead. From 10:15:29.999 the result is
        // 10:16:00, just over 30 s ahead. The lead therefore always falls between 30 and 90 s.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.SECOND, 30);
        c.add(Calendar.MINUTE, 1 + extraMinutes);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    private static int hhmm(Calendar c) {
        // Reduces a Calendar to the schedule's hour-minute code; seconds and milliseconds are
        // dropped.
        return TimeFormatUtil.toTimeCode(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }

    /**
     * The same code goes into both the item's time and its alarm time, so the alarm fires at the
     * item's own minute. The tests pass is4audiovol 1 with a volume profile id for a volume
     * switch, and 0 with -1 for a plain reminder.
     */
    private long addItem(String name, int hhmm, int is4audiovol, long profileId) {
        ContentValues cv = new ContentValues();
        cv.put(app.getString(R.string.tc_sch_name), name);
        cv.put(app.getString(R.string.tc_sch_profile_id), profileId);
        cv.put(app.getString(R.string.tc_sch_hrmin), hhmm);
        cv.put(app.getString(R.string.tc_sch_rtcalarm_hrmin), hhmm);
        cv.put(app.getString(R.string.tc_sch_is4audiovol), is4audiovol);
        return ScheduleDao.insert(cv, app, dbh);
    }

    /**
     * The due and reminder timestamps, both in epoch milliseconds, are set to the same moment.
     */
    private long addTask(String name, long remindAt) {
        ContentValues cv = new ContentValues();
        cv.put(app.getString(R.string.tc_td_name), name);
        cv.put(app.getString(R.string.tc_td_due_ts), remindAt);
        cv.put(app.getString(R.string.tc_td_rmd_ts), remindAt);
        return TodoDao.insert(cv, app, dbh);
    }

    private long profileId(String name) {
        // Kind 1 holds the volume profiles the initializer seeds; a name that is not found fails
        // the test instead of returning a sentinel.
        for (ScheduleEntry e : VolumeProfileStore.getProfilesByKind(1, app, dbh))
            if (name.equals(e.getValues().getAsString(app.getString(R.string.tc_vp_name))))
                return e.getRowId();
        throw new AssertionError("no profile " + name);
    }

    // ---- delivery ----

    /** The armed alarm aimed at the receiver for that time, or null. */
    private ScheduledAlarm alarmAt(Class<?> receiver, long triggerAt) {
        for (ScheduledAlarm a : shadowOf(alarmManager).getScheduledAlarms()) {
            // The shadow PendingIntent returns the Intent it was built from, which names the
            // target receiver's class.
            Intent i = shadowOf(a.operation).getSavedIntent();
            // ServiceHpAv's times keep the milliseconds of the moment they were worked out
            if (a.getTriggerAtMs() / 1000 == triggerAt / 1000 && i.getComponent() != null
                    && i.getComponent().getClassName().equals(receiver.getName()))
                return a;
        }
        return null;
    }

    /**
     * Counts the armed alarms aimed at a receiver, whatever their time. The tests use it to expect
     * exactly one daily re-arm, or none while reminders are switched off.
     */
    private int alarmsAimedAt(Class<?> receiver) {
        int n = 0;
        for (ScheduledAlarm a : shadowOf(alarmManager).getScheduledAlarms())
            if (shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName()))
                n++;
        return n;
    }

    /** Waits for the alarm's time, then lets AlarmManager deliver its PendingIntent. */
    private void fireWhenDue(ScheduledAlarm alarm) throws Exception {
        // The extra 200 ms puts the wall clock safely past the trigger time before delivery.
        // fireAlarm only sends the PendingIntent; idling the main looper then runs the receiver.
        long wait = alarm.getTriggerAtMs() - System.currentTimeMillis();
        if (wait > 0) Thread.sleep(wait + 200);
        shadowOf(alarmManager).fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Consumes the shadow's queue of started services and discards each non-matching entry on the
     * way, so a service popped by an earlier call cannot be found again.
     */
    private Intent nextStartedService(Class<?> service) {
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null)
            if (i.getComponent().getClassName().equals(service.getName())) return i;
        throw new AssertionError(service.getSimpleName() + " was not started");
    }

    /**
     * Returns the first posted notification whose title extra matches, or null when none does.
     */
    private Notification notificationTitled(String title) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications())
            if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) return n;
        return null;
    }

    private boolean alen() {
        // Reads the "alen" flag from the package-named preferences, false when absent; the tests
        // expect true while a reminder tone is on and false once it is stopped.
        return app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).getBoolean("alen", false);
    }

    /** Runs the alarm audio service the scheduler started and waits until its tone plays. */
    private AlarmAudioService runToneService() throws Exception {
        // Builds the service with the Intent the scheduler queued, so this fails when no
        // AlarmAudioService start was queued. Playback begins asynchronously, so the loop polls up
        // to 250 × 20 ms, or 5 s.
        AlarmAudioService svc = Robolectric.buildService(AlarmAudioService.class,
                nextStartedService(AlarmAudioService.class)).create().startCommand(0, 1).get();
        for (int i = 0; i < 250 && (svc.mediaPlayer == null || !svc.mediaPlayer.isPlaying()); i++)
            Thread.sleep(20);
        return svc;
    }

    // ---- jobs ----

    @Test
    public void itemAndTaskWithReminders_armExactAlarms() {
        // The task sits one minute after the item, so the two alarms have distinct times.
        Calendar item = nextMinute(0), task = nextMinute(1);
        addItem("Biology", hhmm(item), 0, -1);
        addTask("Buy chalk", task.getTimeInMillis());

        new AlarmScheduler().rescheduleAlarms(app);

        ScheduledAlarm a = alarmAt(RTCAlarmRcv4HpAv.class, item.getTimeInMillis());
        assertNotNull(a);
        // The item's alarm must be a wall-clock alarm that wakes the device and may fire while it
        // is idle.
        assertEquals(AlarmManager.RTC_WAKEUP, a.getType());
        assertTrue(a.isAllowWhileIdle());
        assertNotNull(alarmAt(RTCAlarmRcv4ToDo.class, task.getTimeInMillis()));
        assertEquals(1, alarmsAimedAt(BootCompleteReceiver.class)); // the daily 00:00 re-arm
    }

    @Test
    public void deletedItem_itsAlarmIsTakenOff() {
        Calendar at = nextMinute(1);
        long id = addItem("Biology", hhmm(at), 0, -1);
        new AlarmScheduler().rescheduleAlarms(app);
        assertNotNull(alarmAt(RTCAlarmRcv4HpAv.class, at.getTimeInMillis()));

        // Re-running the full reschedule after the delete must drop the alarm that belonged to the
        // deleted row.
        ScheduleDao.deleteById(id, app, dbh);
        new AlarmScheduler().rescheduleAlarms(app);

        assertNull(alarmAt(RTCAlarmRcv4HpAv.class, at.getTimeInMillis()));
    }

    @Test
    public void firedTaskReminder_notifiesRingsUntilSwipedAndArmsTheNext() throws Exception {
        // The time lies just beyond the scheduler's 25 s lead, so an alarm is armed for it;
        // fireWhenDue therefore sleeps about 27 s.
        long at = System.currentTimeMillis() + 27_000;
        long taskId = addTask("Buy chalk", at);
        // This later item shows that handling the fired task also re-arms the next pending alarm.
        Calendar later = nextMinute(3);
        addItem("Biology", hhmm(later), 0, -1);
        new AlarmScheduler().rescheduleAlarms(app);

        fireWhenDue(alarmAt(RTCAlarmRcv4ToDo.class, at));
        // The receiver hands the work to ServiceToDo with action "TDAO" and the task's row id in
        // "tid"; handleIntent runs it synchronously.
        Intent work = nextStartedService(ServiceToDo.class);
        assertEquals("TDAO", work.getAction());
        assertEquals(taskId, work.getLongExtra("tid", -1));
        Robolectric.buildIntentService(ServiceToDo.class, work).create().handleIntent();

        Notification n = notificationTitled("Buy chalk");
        assertNotNull(n);
        AlarmAudioService svc = runToneService();
        assertTrue(svc.mediaPlayer.isPlaying());
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Once fired, the task's own alarm is no longer armed.
        assertNull(alarmAt(RTCAlarmRcv4ToDo.class, at));
        assertNotNull(alarmAt(RTCAlarmRcv4HpAv.class, later.getTimeInMillis()));

        n.deleteIntent.send(); // swiping the notification: RTCAlarmRcv4Beep "BE"
        // Idling delivers the delete broadcast. After that the flag is cleared, the latest wake
        // lock is released, AlarmAudioService is stopped and its playback thread ends within 5 s.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(alen());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(AlarmAudioService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        svc.playbackThread.join(5000);
        assertFalse(svc.playbackThread.isAlive());
    }

    @Test
    public void openingTheApp_stopAlarmEndsARingingReminder() throws Exception {
        // A reminder time 1 s in the past lets checkDueAlarms start the tone straight away, with
        // no alarm to wait for.
        addTask("Buy chalk", System.currentTimeMillis() - 1000);
        new AlarmScheduler().checkDueAlarms(app);
        AlarmAudioService svc = runToneService();
        assertTrue(alen());

        // The static stop path must reach the same end state as swiping the notification.
        AlarmAudioService.stopAlarm(app);

        assertFalse(alen());
        assertEquals(AlarmAudioService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        svc.playbackThread.join(5000);
        assertFalse(svc.playbackThread.isAlive());
    }

    @Test
    public void laterReminder_itsNotificationOpensTheAppWithItsOwnName() {
        addTask("Buy chalk", System.currentTimeMillis() - 1000);
        new AlarmScheduler().checkDueAlarms(app);
        // Two due reminders are posted in turn; the second one's content intent must carry its own
        // name in "bd", not the first one's.
        addTask("Call Anna", System.currentTimeMillis() - 1000);
        new AlarmScheduler().checkDueAlarms(app);

        Notification n = notificationTitled("Call Anna");
        assertEquals("Call Anna", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("bd"));
    }

    @Test
    public void remindersSwitchedOff_nothingIsArmedOrPosted() {
        Calendar now = Calendar.getInstance();
        addItem("Biology", hhmm(now), 0, -1);           // due this minute
        addItem("Chemistry", hhmm(nextMinute(0)), 0, -1);
        addTask("Buy chalk", System.currentTimeMillis() - 1000);
        // Run state "0" replaces the seeded "1". With it, neither the item due this minute, nor
        // the next minute's item, nor the overdue task may arm an alarm, post a notification or
        // ring.
        setConfig(R.string.appCfg_appRunState, "0");

        new AlarmScheduler().checkDueAlarms(app);

        assertEquals(0, alarmsAimedAt(RTCAlarmRcv4HpAv.class));
        assertNull(notificationTitled("Biology"));
        assertNull(notificationTitled("Buy chalk"));
        assertFalse(alen());
    }

    @Test
    public void volumeItem_firesAndServiceAVtaskAppliesTheProfile() throws Exception {
        // Both streams start at 2, so reading 9 afterwards shows the profile was applied.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
        audio.setStreamVolume(AudioManager.STREAM_RING, 2, 0);
        Calendar at = nextMinute(0);
        long item = addItem("Lessons", hhmm(at), 1, profileId("School"));
        new AlarmScheduler().rescheduleAlarms(app);

        fireWhenDue(alarmAt(RTCAlarmRcv4HpAv.class, at.getTimeInMillis()));
        // ServiceHpAv runs synchronously and starts ServiceAVtask with the item's row id in "sid".
        Robolectric.buildIntentService(ServiceHpAv.class, nextStartedService(ServiceHpAv.class))
                .create().handleIntent();
        Intent av = nextStartedService(ServiceAVtask.class);
        assertEquals(item, av.getLongExtra("sid", -1));
        Robolectric.buildService(ServiceAVtask.class, av).create().startCommand(0, 1);

        assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The expected ring volume is capped at the stream's maximum, since that maximum may lie
        // below 9.
        assertEquals(Math.min(9, audio.getStreamMaxVolume(AudioManager.STREAM_RING)),
                audio.getStreamVolume(AudioManager.STREAM_RING));
        assertNotNull(notificationTitled("Lessons"));
        assertFalse(alen()); // a volume switch rings no tone
    }

    @Test
    public void restoreProfile_putsBackTheVolumesSavedBeforeTheSwitch() {
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
        audio.setStreamVolume(AudioManager.STREAM_RING, 3, 0);
        // The item times play no part here: ServiceAVtask is started directly with the item id in
        // "sid" and the profile id in "pid".
        long school = addItem("Lessons", 800, 1, profileId("School"));
        long after = addItem("After school", 1500, 1, profileId("Restore"));

        Robolectric.buildService(ServiceAVtask.class, new Intent(app, ServiceAVtask.class)
                .putExtra("sid", school).putExtra("pid", profileId("School"))).create().startCommand(0, 1);
        assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Applying the Restore profile must bring back 2 and 3, the volumes that were in place
        // before the School switch.
        Robolectric.buildService(ServiceAVtask.class, new Intent(app, ServiceAVtask.class)
                .putExtra("sid", after).putExtra("pid", profileId("Restore"))).create().startCommand(0, 1);

        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_RING));
    }

    @Test
    public void serviceAVtask_restartedWithoutAnIntent_doesNothing() {
        // a restart by the system hands no intent
        Robolectric.buildService(ServiceAVtask.class).create().get().onStartCommand(null, 0, 1);
        // With no intent to act on, no notification is posted.
        assertNull(notificationTitled("Lessons"));
    }

    private WorkInfo.State awaitBgWorker(int runs) throws Exception {
        // Polls up to 500 × 20 ms, or 10 s, idling the main looper on each pass. The state stays
        // null until at least `runs` tagged work infos exist; after that, any info that has not
        // succeeded overrides it. For example, with runs 2 and a single SUCCEEDED info the result
        // is null and polling continues.
        WorkInfo.State state = null;
        for (int i = 0; i < 500 && state != WorkInfo.State.SUCCEEDED; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<WorkInfo> infos = WorkManager.getInstance(app)
                    .getWorkInfosByTag(BgWorker.class.getName()).get();
            state = infos.size() < runs ? null : infos.get(runs - 1).getState();
            for (WorkInfo w : infos) if (w.getState() != WorkInfo.State.SUCCEEDED) state = w.getState();
            Thread.sleep(20);
        }
        return state;
    }

    @Test
    public void bootAndTheDailyAlarm_enqueueBgWorkerWhichReArms() throws Exception {
        // The host's part: Robolectric leaves the process name unset, which WorkManager takes for a
        // secondary process, and WorkManager's instance (a static, as is androidx.startup's record
        // of it) would outlive an earlier test's app: start it afresh for this one.
        app.getApplicationInfo().processName = app.getPackageName();
        forgetWorkManager();
        WorkManager.initialize(app, new Configuration.Builder().build());
        // Two minutes ahead keeps the item's alarm in the future through both worker runs.
        Calendar at = nextMinute(2);
        addItem("Biology", hhmm(at), 0, -1);

        // The boot broadcast is limited to this package; idling delivers it to the receiver, which
        // enqueues the first BgWorker run.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WorkInfo.State.SUCCEEDED, awaitBgWorker(1));
        assertNotNull(alarmAt(RTCAlarmRcv4HpAv.class, at.getTimeInMillis()));

        // the 00:00 alarm goes to the same receiver (delivered here without waiting for midnight)
        alarmManager.cancel(alarmAt(RTCAlarmRcv4HpAv.class, at.getTimeInMillis()).operation);
        for (ScheduledAlarm a : shadowOf(alarmManager).getScheduledAlarms())
            if (shadowOf(a.operation).getSavedIntent().getComponent().getClassName()
                    .equals(BootCompleteReceiver.class.getName())) {
                shadowOf(alarmManager).fireAlarm(a);
                break;
            }
        shadowOf(Looper.getMainLooper()).idle();
        // The second tagged run must succeed as well.
        assertEquals(WorkInfo.State.SUCCEEDED, awaitBgWorker(2));
        assertNotNull(alarmAt(RTCAlarmRcv4HpAv.class, at.getTimeInMillis()));
    }

    @Test
    public void afterARestore_haaoAndTdaoArmTheRestoredData() {
        Calendar item = nextMinute(1);
        long task = nextMinute(2).getTimeInMillis();
        addItem("Restored item", hhmm(item), 0, -1);
        addTask("Restored task", task);

        // what ActBcpReader and ActAppConfig run once the restore has replaced the data
        Intent intent = new Intent().setAction("HAAO").putExtra("at", 0);
        // The one Intent is reused: each putExtra replaces "at" and setAction switches the action,
        // so each call sees only the values set just before it.
        ServiceHpAv.scheduleAlarms(app, intent);
        ServiceHpAv.scheduleAlarms(app, intent.putExtra("at", 1));
        ServiceToDo.scheduleTodoReminders(app, intent.setAction("TDAO").putExtra("at", 2));

        assertNotNull(alarmAt(RTCAlarmRcv4HpAv.class, item.getTimeInMillis()));
        assertNotNull(alarmAt(RTCAlarmRcv4ToDo.class, task));

        // and the pass before the restore ("TDCA") takes the task's alarm off again
        ServiceToDo.scheduleTodoReminders(app, intent.setAction("TDCA"));
        assertNull(alarmAt(RTCAlarmRcv4ToDo.class, task));
    }
}
