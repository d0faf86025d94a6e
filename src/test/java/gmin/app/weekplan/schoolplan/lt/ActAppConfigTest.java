/*
 * Drives the settings screen ActAppConfig through Robolectric against a freshly initialized
 * schedule database. It covers cycling the theme and restarting the main screen, the reminder
 * tone, volume and repeat period, and switching reminders on and off along with the alarms that
 * follow. It also covers the backup password, local backup into a folder served by a test
 * documents provider, restore by document picker or by path, and the cloud backup box when there
 * is no network. setUp grants what reminders need and runs AsyncTask work inline, so a click
 * followed by an idle of the main looper finishes a backup or restore before anything is asserted.
 * Helpers rename and read back the first lesson's subject, so a restored backup can be told apart
 * from the current data.
 */
package gmin.app.weekplan.schoolplan.lt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.DocumentsContract;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import host.LocalFolderDocumentsProvider;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import schedule.ui.DatabaseInitializer;
import schedule.ui.DbHelper;
import schedule.ui.ScheduleDao;
import schedule.ui.ThemeUtil;
import schedule.ui.TimeFormatUtil;
import schedule.ui.VolumeProfileStore;

import storage.FileUriProvider;

@RunWith(RobolectricTestRunner.class)
public class ActAppConfigTest {

  /**
   * A new folder is made for each test, so every test's Backups folder starts empty and
   * backups.list()[0] is the file that test wrote.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  Application app;
  /**
   * This is the real directory behind the provider's "Backups" tree; tests list, read and delete
   * it directly.
   */
  File backups;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    // Rebuilds the default schedule, so the first lesson of kind 0, which renameMath and mathName
    // use, exists in every test.
    new DatabaseInitializer(app).initialize("en");
    // what a phone with reminders allowed has
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    // With exact alarms allowed, turning reminders on arms alarms instead of asking for
    // permission; remindersOn_withoutExactAlarms_asksForThemFirst sets this back to false.
    ShadowAlarmManager.setCanScheduleExactAlarms(true);
    shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
    // Runs AsyncTask bodies on the calling thread, so backup and restore work is already done when
    // the click returns, and only the callbacks it posts need idle().
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    // the host's documents provider, serving a folder "Backups" on the device's storage
    File storage = tmp.newFolder("storage");
    backups = new File(storage, "Backups");
    backups.mkdirs();
    // The provider is pointed at storage and then created with its providerInfo, so the URIs built
    // by treeUri and documentUri can be opened through the content resolver.
    LocalFolderDocumentsProvider.serve(storage);
    Robolectric.buildContentProvider(LocalFolderDocumentsProvider.class).create(LocalFolderDocumentsProvider.providerInfo());
  }

  @After
  public void tearDown() {
    // remindInAnHour replaces the default time zone; setting it to null restores the JVM's own
    // zone, so later tests are not affected.
    TimeZone.setDefault(null); // back to the machine's
  }

  ActAppConfig open() {
    // setup() takes the activity through create, start and resume, so its views can be found and
    // clicked right away.
    return Robolectric.buildActivity(ActAppConfig.class).setup().get();
  }

  static void idle() {
    // Runs only the work already due on the main looper without moving the clock forward; delayed
    // work such as restarts needs idleFor.
    shadowOf(Looper.getMainLooper()).idle();
  }

  PopupWindow popup() {
    // Popups opened by the screen are found through the application's shadow, not the activity's.
    return shadowOf(app).getLatestPopupWindow();
  }

  /** The popup's title line (DialogBuilder puts it above the content). */
  String popupTitle() {
    // Relies on the popup's content view being a ViewGroup whose first child is the title
    // TextView.
    return ((TextView) ((ViewGroup) popup().getContentView()).getChildAt(0)).getText().toString();
  }

  String mathName() {
    DbHelper db = new DbHelper(app);
    // Kind 0 at index 0 is the same lesson that renameMath edits; the lesson row reaches its
    // subject row through the profile id column.
    long id = ScheduleDao.queryByKind(0, 0, app, db).get(0).getValues().getAsLong(app.getString(R.string.tc_sch_profile_id));
    String name = VolumeProfileStore.getValuesById(id, app, db).getAsString(app.getString(R.string.tc_vp_name));
    db.close();
    return name;
  }

  /** Renames the first lesson's subject; returns its id. */
  static long renameMath(Application app, String name) {
    DbHelper db = new DbHelper(app);
    long id = ScheduleDao.queryByKind(0, 0, app, db).get(0).getValues().getAsLong(app.getString(R.string.tc_sch_profile_id));
    ContentValues cv = new ContentValues();
    cv.put(app.getString(R.string.tc_vp_name), name);
    // Only the subject's name changes; the returned id stays valid after a restore, so callers can
    // read the name back from it.
    VolumeProfileStore.updateProfile(id, cv, app, db);
    db.close();
    return id;
  }

  /** Backup button; the first time the folder picker (17033) is answered with "Backups". */
  void clickBackup(ActAppConfig a) {
    a.findViewById(R.id.bcp_btn).performClick();
    // After the first backup the chosen folder is kept, so no picker is started and pick is null;
    // the if lets this one helper serve both the first backup and later ones.
    ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
    if (null != pick) {
      assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.getAction());
      assertEquals(17033, pick.requestCode);
      // No folder is stored before the picker answers, which shows that the picker was opened
      // because none was set.
      assertFalse(new FileUriProvider().hasFolder(app));
      // The answer carries the tree URI of Backups together with read and write grant flags, as a
      // real tree picker result does.
      shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent()
          .setData(LocalFolderDocumentsProvider.treeUri("Backups"))
          .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
    }
    // The backup and its result dialog finish in posted work, so the looper is idled before the
    // folder or the popup is checked.
    idle();
  }

  /** Restore button: the file picker (17034) is answered with the file Backups/name. */
  void clickRestore(ActAppConfig a, String name) {
    a.findViewById(R.id.rst_btn).performClick();
    ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
    assertEquals(17034, pick.requestCode);
    shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK,
        new Intent().setData(LocalFolderDocumentsProvider.documentUri("Backups/" + name)));
    idle();
  }

  @Test
  public void themeButton_stepsThroughSevenThemes_andTheMainScreenRestartsInIt() throws Exception {
    // names and backgrounds are both indexed by theme number, 0 to 6.
    int[] names = {R.string.text_uiTheme0_name, R.string.text_uiTheme1_name, R.string.text_uiTheme2_name,
        R.string.text_uiTheme3_name, R.string.text_uiTheme4_name, R.string.text_uiTheme5_name, R.string.text_uiTheme6_name};
    int[] backgrounds = {R.color.bg_black, R.color.bg_dark_blue, R.color.bg_graphite, R.color.bg_dark_purple,
        R.color.bg_light_blue, R.color.bg_light_blue2, R.color.bg_light_blue3};
    MainActivity main = MainActivityTest.launch();
    MainActivityTest.menu(main, R.id.app_opt_settings, true);
    ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
    // The settings screen is built from the intent the main screen started, so its result can
    // later be routed back using settings.requestCode.
    ActAppConfig a = Robolectric.buildActivity(ActAppConfig.class, settings.intent).setup().get();
    // The test starts from whatever theme is already stored, so every expected index below is
    // counted modulo 7 from this value.
    int theme = ThemeUtil.getThemeIndex(app);
    assertEquals(app.getString(names[theme]), ((Button) a.findViewById(R.id.uiThemeSel_btn)).getText().toString());
    // Seven clicks walk the full cycle: starting at theme 5, the clicks give 6, 0, 1, 2, 3, 4 and
    // finally 5, and the last assertion checks that the stored index is back at the start.
    for (int i = 1; i <= 7; i++) {
      a.findViewById(R.id.uiThemeSel_btn).performClick();
      // The restart is posted with a delay, so the clock is moved on 300 ms instead of only
      // idling.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
      // the settings screen restarts in the new theme and tells the main screen (RESULT_OK)
      assertTrue(a.isFinishing());
      assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
      // The main screen is checked once only: after the first click it must show theme + 1, so its
      // background has to be that theme's colour.
      if (1 == i) {
        // (the restarted settings screen's intent equals the first one's, so the result is handed over by code)
        shadowOf(main).callOnActivityResult(settings.requestCode, Activity.RESULT_OK, null);
        assertTrue(main.isFinishing());
        // The finishing main screen starts its own replacement; building an activity from that
        // intent gives a main screen that takes its theme from the stored index.
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        MainActivityTest.waitLoaded(main);
        TypedValue bg = new TypedValue();
        // With resolveRefs set to true, bg.data holds the colour value itself, which can be
        // compared with getColor.
        main.getTheme().resolveAttribute(android.R.attr.colorBackground, bg, true);
        assertEquals(app.getColor(backgrounds[(theme + 1) % 7]), bg.data);
      }
      // Each finishing settings screen starts its successor; taking that intent moves the next
      // loop turn onto the new instance.
      a = Robolectric.buildActivity(ActAppConfig.class, shadowOf(a).getNextStartedActivity()).setup().get();
      assertEquals(app.getString(names[(theme + i) % 7]), ((Button) a.findViewById(R.id.uiThemeSel_btn)).getText().toString());
    }
    assertEquals(theme, ThemeUtil.getThemeIndex(app));
  }

  @Test
  public void reminderSettings_areStoredForTheAlarmCode() {
    ActAppConfig a = open();
    // tone: the system's ringtone picker answers with a tone
    a.findViewById(R.id.rmdAlert_btn).performClick();
    ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
    assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, pick.intent.getAction());
    Uri tone = Uri.parse("content://media/internal/audio/media/27");
    // Registers the tone as 1000 ms of media, so the preview player can prepare and play it.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, tone), new ShadowMediaPlayer.MediaInfo(1000, 0));
    shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK,
        new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
    // volume: the slider has the music stream's steps, which the tone is played on
    a.findViewById(R.id.rmdVol_btn).performClick();
    SeekBar bar = popup().getContentView().findViewById(R.id.vol_sb);
    int max = app.getSystemService(AudioManager.class).getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    assertEquals(max, bar.getMax());
    // Half of the slider's steps is chosen, using integer division.
    bar.setProgress(max / 2);
    popup().dismiss();
    idle();
    // The button shows steps as a percentage rounded down: with a max of 15, half is 7, and 7 *
    // 100 / 15 gives "46 %".
    assertEquals((max / 2) * 100 / max + " %", ((Button) a.findViewById(R.id.rmdVol_btn)).getText().toString());
    // repeat period
    a.findViewById(R.id.alertPeriod_btn).performClick();
    popup().getContentView().findViewById(R.id.per_5mins).performClick();
    idle();
    assertEquals("5 min", ((Button) a.findViewById(R.id.alertPeriod_btn)).getText().toString());
    // OK saves all three choices; the stored configuration is read only after this point.
    a.findViewById(R.id.ok_btn).performClick();

    // as AlarmAudioService reads them
    ContentValues cfg = DatabaseInitializer.readConfig(app);
    assertEquals(tone.toString(), cfg.getAsString(app.getString(R.string.appCfg_rmdToneUriStr)));
    // The volume is stored as the raw step count, not as the percentage shown on the button.
    assertEquals(max / 2, (int) cfg.getAsInteger(app.getString(R.string.appCfg_rmdVolume)));
    // Five minutes are stored as milliseconds in a string, 5 * 60 * 1000 = 300000.
    assertEquals("300000", DatabaseInitializer.loadConfigValue(app, app.getString(R.string.appCfg_alertPeriodMs)));
  }

  @Test
  public void volumePreview_putsBackTheMusicVolumeTheUserSetBetweenTwoPreviews() {
    Uri tone = Uri.parse("content://media/internal/audio/media/27");
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, tone), new ShadowMediaPlayer.MediaInfo(1000, 0));
    // The tone is stored before open(), so the volume preview plays this registered tone.
    DatabaseInitializer.updateConfigValue(app, new DbHelper(app), app.getString(R.string.appCfg_rmdToneUriStr), tone.toString());
    AudioManager audio = app.getSystemService(AudioManager.class);
    // Level 2 is the music volume the user had before any preview.
    audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
    ActAppConfig a = open();
    a.findViewById(R.id.rmdVol_btn).performClick();
    SeekBar bar = popup().getContentView().findViewById(R.id.vol_sb);
    bar.setProgress(5); // the preview plays to its end, then the music volume is put back
    // Two seconds outlast the 1000 ms tone, so by now the preview has ended and the volume has
    // been put back.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    // The level must be read again before each preview: the second preview has to restore 7, not
    // the 2 saved for the first one.
    audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0); // the user turns the music up
    bar.setProgress(4);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
  }

  /** The lesson reminders armed (AlarmScheduler's "HAAT" alarms). */
  long lessonAlarms() {
    // Counts only alarms that carry a PendingIntent whose saved intent has the action "HAAT";
    // alarms without an operation are skipped.
    return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().stream()
        .filter(s -> null != s.operation && "HAAT".equals(shadowOf(s.operation).getSavedIntent().getAction())).count();
  }

  /**
   * The first lesson gets a reminder an hour from now, every day. The clock here reads noon, so at
   * any hour that reminder is still today's, which is all that switching reminders on arms.
   */
  void remindInAnHour() {
    // Picks a fixed offset that makes the local hour 12 at the current UTC hour: at 20:xx UTC the
    // offset is 12 - 20 = -8, giving local 12:xx, so now plus one hour never crosses midnight.
    TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(12 - ZonedDateTime.now(ZoneOffset.UTC).getHour())));
    Calendar now = Calendar.getInstance();
    DbHelper db = new DbHelper(app);
    long id = ScheduleDao.queryByKind(0, 0, app, db).get(0).getRowId();
    ContentValues cv = ScheduleDao.loadValues(id, app, db);
    // The reminder time is the current hour plus one with the same minute, for example 13:25 when
    // it is 12:25.
    cv.put(app.getString(R.string.tc_sch_rtcalarm_hrmin), TimeFormatUtil.toTimeCode(now.get(Calendar.HOUR_OF_DAY) + 1, now.get(Calendar.MINUTE)));
    // All seven day flags are set, so today is always one of the reminder days.
    for (int d : new int[]{R.string.tc_sch_mon, R.string.tc_sch_tue, R.string.tc_sch_wed, R.string.tc_sch_thu,
        R.string.tc_sch_fri, R.string.tc_sch_sat, R.string.tc_sch_sun}) cv.put(app.getString(d), 1);
    ScheduleDao.update(id, cv, app, db);
    db.close();
  }

  @Test
  public void remindersOnOff_isStoredAndArmsTheAlarms() {
    remindInAnHour();
    DbHelper db = new DbHelper(app);
    // Reminders are stored as off, so the toggle starts unchecked and its first click switches
    // them on.
    DatabaseInitializer.updateConfigValue(app, db, app.getString(R.string.appCfg_appRunState), "0");
    db.close();
    ActAppConfig a = open();
    ToggleButton run = a.findViewById(R.id.runState_btn);
    assertFalse(run.isChecked());
    assertEquals(0, lessonAlarms());
    run.performClick();
    assertEquals("1", DatabaseInitializer.loadConfigValue(app, app.getString(R.string.appCfg_appRunState)));
    // Only one lesson has a reminder today, so switching reminders on arms exactly one lesson
    // alarm.
    assertEquals(1, lessonAlarms());
    run.performClick();
    assertEquals("0", DatabaseInitializer.loadConfigValue(app, app.getString(R.string.appCfg_appRunState)));
  }

  @Test
  public void remindersOn_withoutExactAlarms_asksForThemFirst() {
    remindInAnHour();
    ShadowAlarmManager.setCanScheduleExactAlarms(false);
    ActAppConfig a = open();
    ToggleButton run = a.findViewById(R.id.runState_btn);
    run.performClick();
    run.performClick();
    // Without exact-alarm permission the screen opens the system request for it, and none of the
    // clicks may arm a lesson alarm.
    assertEquals("android.settings.REQUEST_SCHEDULE_EXACT_ALARM", shadowOf(a).getNextStartedActivity().getAction());
    assertEquals(0, lessonAlarms());
  }

  @Test
  public void backupPassword_isStoredAndNeededToRestore() {
    ActAppConfig a = open();
    a.findViewById(R.id.bcp_password_et).performClick();
    ((EditText) popup().getContentView().findViewById(R.id.name_edit)).setText("0123456789abcdefghijklmnopqrstuvwxyz");
    popup().getContentView().findViewById(R.id.ok_btn).performClick();
    idle();
    String pass = "0123456789abcdefghijklmnopqrstuv"; // 32 characters at most
    assertEquals(pass, ((TextView) a.findViewById(R.id.bcp_password_et)).getText().toString());
    // The password is kept in the package-named shared preferences, not in the database.
    assertEquals(pass, app.getSharedPreferences(app.getPackageName(), 0).getString(app.getString(R.string.appBackupPass_shPrefName), null));

    // The backup is made under the first password and restored under a different one; Geometry
    // remaining afterwards shows that the restore was refused.
    renameMath(app, "Algebra");
    clickBackup(a);
    // The folder was empty before this test, so its only entry is the backup just written.
    String name = backups.list()[0];
    renameMath(app, "Geometry");
    a.findViewById(R.id.bcp_password_et).performClick();
    ((EditText) popup().getContentView().findViewById(R.id.name_edit)).setText("other");
    popup().getContentView().findViewById(R.id.ok_btn).performClick();
    idle();
    clickRestore(a, name);
    assertEquals("Geometry", mathName());
  }

  @Test
  public void nameEditDialog_ok_tellsWhichFieldWasEdited() {
    ActAppConfig a = open();
    // A one-element array lets the callback lambda write the value the dialog reports in msg.arg1.
    int[] from = {0};
    schedule.ui.EditDialogs.showNameEditDialog(a, a.findViewById(R.id.bcp_password_et), a.getString(R.string.text_PasswordC), "",
        msg -> { from[0] = msg.arg1; return true; });
    popup().getContentView().findViewById(R.id.ok_btn).performClick();
    idle();
    assertEquals(R.id.bcp_password_et, from[0]);
  }

  @Test
  public void localBackup_writesIntoThePickedFolder_andCanBeShared() throws Exception {
    renameMath(app, "Algebra");
    ActAppConfig a = open();
    clickBackup(a);
    String[] files = backups.list();
    assertEquals(1, files.length);
    // The subject name is stored Base64-encoded without line breaks, so the file is searched for
    // that encoding of "Algebra".
    assertTrue(new String(java.nio.file.Files.readAllBytes(new File(backups, files[0]).toPath()), "UTF-8").contains(
        android.util.Base64.encodeToString("Algebra".getBytes("UTF-8"), android.util.Base64.NO_WRAP)));
    // the result dialog: which storage, folder and file name
    assertEquals("Device storage:", popupTitle());
    // The dialog shows the folder path inside the storage followed by the file name.
    assertEquals("/Backups/" + files[0], ((TextView) popup().getContentView().findViewById(R.id.alert_text1)).getText().toString());
    popup().getContentView().findViewById(R.id.share_btn).performClick();
    // Sharing starts a chooser for a result; the SEND intent that carries the file is wrapped in
    // its EXTRA_INTENT.
    Intent send = shadowOf(a).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    // The shared stream is a document URI whose id is the provider's "primary:" prefix followed by
    // the file's path in storage.
    assertEquals("primary:Backups/" + files[0], DocumentsContract.getDocumentId((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)));
    // a second backup asks for no folder again
    clickBackup(a);
    // The second backup gets a file name of its own, so the folder now holds two files.
    assertEquals(2, backups.list().length);
  }

  @Test
  public void backupThatFails_showsTheFailureDialog() {
    ActAppConfig a = open();
    // The folder is removed before the first backup, so the folder chosen in clickBackup no longer
    // exists when the file is written.
    backups.delete(); // the picked folder is gone: nothing can be written
    clickBackup(a);
    assertEquals("Failed", ((TextView) popup().getContentView().findViewById(R.id.alert_text1)).getText().toString());
    // When no file was written, the share button is hidden.
    assertEquals(View.GONE, popup().getContentView().findViewById(R.id.share_btn).getVisibility());
  }

  @Test
  public void restore_bringsTheBackupBack_rearmsAlarms_andRestarts() {
    renameMath(app, "Algebra");
    remindInAnHour();
    ActAppConfig a = open();
    clickBackup(a);
    // The backup's result dialog is closed before the restore goes on.
    popup().dismiss();
    String name = backups.list()[0];
    renameMath(app, "Geometry");
    ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    // getNextScheduledAlarm removes the alarm it returns, so this loop empties the schedule, and
    // any alarm counted later was armed by the restore.
    while (null != alarms.getNextScheduledAlarm()) { }

    clickRestore(a, name);
    assertEquals("Algebra", mathName());
    assertTrue(lessonAlarms() > 0);
    // The restart is delayed, so 200 ms must pass before the screen is finishing.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    assertTrue(a.isFinishing());
    // After a restore the screen restarts itself rather than returning to the main screen.
    assertEquals(ActAppConfig.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void restoreFromAPathResult_readsThatFile() {
    renameMath(app, "Algebra");
    ActAppConfig a = open();
    clickBackup(a);
    popup().dismiss();
    renameMath(app, "Geometry");
    // This result carries a plain file system path in an extra instead of a document URI.
    a.onActivityResult(21122, Activity.RESULT_OK,
        new Intent().putExtra(app.getString(R.string.appCfg_bcp_path), backups.listFiles()[0].getPath()));
    idle();
    assertEquals("Algebra", mathName());
  }

  @Test
  public void restoreOfAFileThatIsNoBackup_failsAndChangesNothing() throws Exception {
    FileWriter w = new FileWriter(new File(backups, "notes.txt"));
    w.write("shopping: milk, bread\n");
    w.close();
    renameMath(app, "Geometry");
    ActAppConfig a = open();
    clickRestore(a, "notes.txt");
    // This failure appears in a Dialog rather than a popup, so it is read through ShadowDialog.
    assertEquals("Failed", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alert_text1)).getText().toString());
    assertEquals("Geometry", mathName());
    // A failed restore neither changes the data nor restarts the screen.
    assertFalse(a.isFinishing());
  }

  @Test
  public void versionAndStoreLink() {
    ActAppConfig a = open();
    assertEquals("1.0 (1)", ((TextView) a.findViewById(R.id.appVersion_tv)).getText().toString());
    a.findViewById(R.id.appStore_btn).performClick();
    assertEquals(Uri.parse("market://details?id=" + app.getPackageName()), shadowOf(a).getNextStartedActivity().getData());
  }

  @Test
  public void cloudBackupBox_withoutNetwork_saysSoAndStaysOff() {
    // the cloud-backup trial, as a purchase would set it
    app.getSharedPreferences(app.getPackageName(), 0).edit().putLong("ntbcp.180", System.currentTimeMillis()).commit();
    // Both the default network and the active network info are cleared, so the screen finds no
    // connection.
    shadowOf(app.getSystemService(android.net.ConnectivityManager.class)).setDefaultNetworkActive(false);
    shadowOf(app.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
    ActAppConfig a = open();
    CheckBox cloud = a.findViewById(R.id.cloud_cb);
    cloud.performClick();
    // With no network the box does not stay ticked.
    assertFalse(cloud.isChecked());
    assertEquals("No network connection", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alert_text1)).getText().toString());
  }
}
