/*
 * Robolectric tests for the home-screen list widget and the screens around it. They check that
 * WidgetService's factory lists today's seeded lessons followed by today's open tasks, and that
 * the list follows an item edit once onDataSetChanged runs. They also check that the header opens
 * MainActivity, that the factory and the shortcut screens start on a fresh install, and that the
 * date-change receiver sets the next day's alarm. rows() flattens the factory's rows into "time
 * title" joined by "|", the form used in SEEDED.
 */
package gmin.app.weekplan.schoolplan.lt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import gmin.app.weekplan.schoolplan.lt.history.ActHistoryLog;
import gmin.app.weekplan.schoolplan.lt.history.TaskHistoryTest;
import gmin.app.weekplan.schoolplan.lt.wdg.DateChangeAlarmReceiver;
import gmin.app.weekplan.schoolplan.lt.wdg.ListWidgetProvider;
import gmin.app.weekplan.schoolplan.lt.wdg.WidgetService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import schedule.ui.DatabaseInitializer;
import schedule.ui.DbHelper;
import schedule.ui.ScheduleDatabase;
import schedule.ui.TodoDao;

@RunWith(RobolectricTestRunner.class)
public class ListWidgetTest {

  /** The seeded timetable's lessons by weekday, Sunday first; unnamed lessons show their group. */
  static final String[] SEEDED = {
      "9:00 Physics|12:00 Literature",
      "8:00 Math|9:00 Art|10:00 Chemistry|11:00 Literature|12:00 Physics|13:00 Sport",
      "9:00 Math|10:00 Chemistry|11:00 Chem lab|11:00 Literature|12:00 Literature|13:00 Physics|14:00 Sport|15:00 Music",
      "8:00 Math|9:00 Art|10:00 Chemistry|11:00 Chem lab|12:00 Physics|13:00 Sport",
      "8:00 Math|9:00 Art|10:00 Chemistry|11:00 Literature|12:00 Literature|13:00 Physics|14:00 Sport",
      "8:00 Math|10:00 Chemistry|11:00 Chem lab|12:00 Physics|13:00 Sport",
      "9:00 Physics|11:00 Chem lab|11:00 Literature|12:00 Literature|12:00 Physics|13:00 Physics|13:00 Sport"};

  Application app = RuntimeEnvironment.getApplication();

  /**
   * due is in milliseconds, with -1 meaning undated; done is stored as 0 or 1.
   */
  void addTask(DbHelper db, String name, long due, int done) {
    ContentValues cv = new ContentValues();
    cv.put(app.getString(R.string.tc_td_name), name);
    cv.put(app.getString(R.string.tc_td_due_ts), due);
    cv.put(app.getString(R.string.tc_td_isdone), done);
    TodoDao.insert(cv, app, db);
  }

  static String rows(RemoteViewsService.RemoteViewsFactory f, Application app) {
    List<String> rows = new ArrayList<>();
    for (int i = 0; i < f.getCount(); i++) {
      // Each RemoteViews is inflated under a FrameLayout parent so that its two text views can be
      // read.
      View row = f.getViewAt(i).apply(app, new FrameLayout(app));
      rows.add(((TextView) row.findViewById(R.id.widget_row_time_tv)).getText() + " "
          + ((TextView) row.findViewById(R.id.widget_row_title_tv)).getText());
    }
    return String.join("|", rows);
  }

  @Test
  public void widget_showsTodaysLessonsAndTasks_andFollowsAnEdit() {
    new DatabaseInitializer(app).initialize("en");
    DbHelper db = new DbHelper(app);
    // The seeded tasks are removed, so only the four added here can show.
    TodoDao.deleteAll(app, db);
    Calendar today = Calendar.getInstance();
    today.set(Calendar.HOUR_OF_DAY, 0);
    // Sets today at 0:01 (seconds and milliseconds stay as they are), so Homework falls today and
    // shows as "0:01".
    today.set(Calendar.MINUTE, 1);
    addTask(db, "Homework", today.getTimeInMillis(), 0);
    addTask(db, "Essay", today.getTimeInMillis() + 60_000, 1); // done
    addTask(db, "Exam", today.getTimeInMillis() + AlarmManager.INTERVAL_DAY, 0); // tomorrow
    addTask(db, "Someday", -1, 0); // undated

    // the launcher places a widget: the provider binds its list to WidgetService
    int wid = shadowOf(AppWidgetManager.getInstance(app)).createWidget(ListWidgetProvider.class, R.layout.list_widget);
    Intent svcIntent = new Intent(app, WidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
    RemoteViewsService.RemoteViewsFactory f =
        Robolectric.setupService(WidgetService.class).onGetViewFactory(svcIntent);
    f.onCreate();
    f.onDataSetChanged();
    // DAY_OF_WEEK runs from Sunday = 1, so subtracting 1 indexes SEEDED. Only Homework follows the
    // lessons: Essay is done, Exam is due tomorrow and Someday has no date.
    assertEquals(SEEDED[today.get(Calendar.DAY_OF_WEEK) - 1] + "|0:01 Homework", rows(f, app));

    // a tap on the header opens the app
    shadowOf(AppWidgetManager.getInstance(app)).getViewFor(wid).findViewById(R.id.widget_hdr_ll).performClick();
    assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

    // the seeded Tuesday Music lesson becomes Choir at 7:00 on every day
    ShadowAlarmManager.setCanScheduleExactAlarms(true);
    shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
    shadowOf(app.getSystemService(android.os.PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
    // With id 13 the editor loads an existing item; the test names it as Tuesday's Music lesson.
    ActEditScheduleItem editor = Robolectric.buildActivity(ActEditScheduleItem.class,
        new Intent(app, ActEditScheduleItem.class).putExtra("id", 13L).putExtra("isav", 0)).setup().get();
    ((EditText) editor.findViewById(R.id.name_etv)).setText("Choir");
    for (int id : new int[]{R.id.sun_cb, R.id.mon_cb, R.id.tue_cb, R.id.wed_cb, R.id.thu_cb, R.id.fri_cb, R.id.sat_cb})
      ((CheckBox) editor.findViewById(id)).setChecked(true);
    ActEditScheduleItemTest.pickTime(editor, R.id.time_btn, "7", "0");
    editor.findViewById(R.id.ok_btn).performClick();
    f.onDataSetChanged(); // as the host does on the editor's data-changed notice
    String after = rows(f, app);
    // 7:00 is earlier than any seeded lesson, so Choir heads today's list whatever the weekday.
    assertEquals("7:00 Choir", after.split("\\|")[0]);
    // The item was renamed rather than copied, so Music appears on no day.
    assertFalse(after.contains("Music"));
  }

  @Test
  public void onAFreshInstall_theWidgetListsTodayAndTheShortcutScreensOpen() throws Exception {
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // background loads run here, so their errors fail the test
    RemoteViewsService.RemoteViewsFactory f =
        Robolectric.setupService(WidgetService.class).onGetViewFactory(new Intent(app, WidgetService.class));
    f.onCreate();
    f.onDataSetChanged();
    // startsWith allows for seeded tasks due today that may follow the lessons.
    assertTrue(rows(f, app).startsWith(SEEDED[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1]));
    for (Class<? extends Activity> screen : List.of(ActToDoList.class, ActHistoryLog.class)) {
      // The database file is deleted before each screen, so each shortcut opens as on a fresh
      // install.
      app.deleteDatabase(ScheduleDatabase.DATABASE_NAME);
      Robolectric.buildActivity(screen, TaskHistoryTest.shortcutIntent(app, screen.getName())).setup();
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  @Test
  public void midnightAlarm_refreshesAndArmsTheNextOne() {
    ShadowAlarmManager am = shadowOf(app.getSystemService(AlarmManager.class));
    // Sends the broadcast to the receiver directly, as its alarm would.
    app.sendBroadcast(new Intent(app, DateChangeAlarmReceiver.class));
    shadowOf(Looper.getMainLooper()).idle();
    // The receiver must have set its next alarm, for 0:01 tomorrow, aimed back at itself.
    ShadowAlarmManager.ScheduledAlarm next = am.getNextScheduledAlarm();
    Calendar at = Calendar.getInstance();
    at.setTimeInMillis(next.getTriggerAtMs());
    Calendar tomorrow = Calendar.getInstance();
    tomorrow.add(Calendar.DAY_OF_MONTH, 1);
    assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), at.get(Calendar.DAY_OF_YEAR));
    assertEquals(0, at.get(Calendar.HOUR_OF_DAY));
    assertEquals(1, at.get(Calendar.MINUTE));
    assertEquals(DateChangeAlarmReceiver.class.getName(),
        shadowOf(next.operation).getSavedIntent().getComponent().getClassName());

  }
}
