/*
 * Robolectric tests that work the schedule item editor as a user would, then check what reaches
 * MainActivity's grid and the database. Grid tests launch MainActivity through MainActivityTest
 * and open the editor from the intent MainActivity started for result (editorFrom). They fill in
 * the editor's views, save, and hand the result back (backTo) so the grid reloads before cells are
 * read. The static editorIntent links these two helpers, so backTo must follow the editorFrom call
 * for the same editor. Saves that would open system screens pass once grantAll has run; some tests
 * call it first, others only after they have seen the screen open.
 */
package gmin.app.weekplan.schoolplan.lt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import schedule.ui.DatabaseInitializer;
import schedule.ui.DbHelper;
import schedule.ui.ScheduleCellView;
import schedule.ui.ScheduleDao;

@RunWith(RobolectricTestRunner.class)
public class ActEditScheduleItemTest {

  Application app;
  DbHelper db;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    // The database is reseeded before each test, so the sample items and their ids are known; the
    // delete test relies on Monday's 8:00 Math item having id 1.
    new DatabaseInitializer(app).initialize("en");
    db = new DbHelper(app);
  }

  /** What a user grants on the system screens that the save's checks open. */
  static void grantAll() {
    // The helper is static so that the other test classes can grant the same three things before
    // saving.
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    ShadowAlarmManager.setCanScheduleExactAlarms(true);
    shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
  }

  ActEditScheduleItem open(Intent extras) {
    Intent i = new Intent(app, ActEditScheduleItem.class).putExtras(extras);
    // setup() takes the activity through create, start and resume, so its views are filled before
    // the test touches them.
    return Robolectric.buildActivity(ActEditScheduleItem.class, i).setup().get();
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Searches depth-first and returns the first TextView, Button included, whose text equals the
   * given text exactly, or null if there is none.
   */
  static View childWithText(ViewGroup g, String text) {
    for (int i = 0; i < g.getChildCount(); i++) {
      View v = g.getChildAt(i);
      if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
      // A nested group is searched once to test for a match, and searched again to return the view
      // it found.
      if (v instanceof ViewGroup && childWithText((ViewGroup) v, text) != null) return childWithText((ViewGroup) v, text);
    }
    return null;
  }

  /** Taps a time button, picks hour and minute in TimePickerDlgAct and hands its result back. */
  static void pickTime(Activity a, int buttonId, String hour, String minute) {
    a.findViewById(buttonId).performClick();
    // get... removes the recorded request, so the next call sees the following start.
    ShadowActivity.IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
    assertEquals(TimePickerDlgAct.class.getName(), req.intent.getComponent().getClassName());
    TimePickerDlgAct tp = Robolectric.buildActivity(TimePickerDlgAct.class, req.intent).setup().get();
    childWithText((ViewGroup) tp.findViewById(R.id.hr_ll), hour).performClick();
    childWithText((ViewGroup) tp.findViewById(R.id.mins_ll), minute).performClick();
    tp.findViewById(R.id.dlg_ok_btn).performClick();
    // receiveResult matches the request by its intent and calls the editor's onActivityResult with
    // the picker's code and data.
    shadowOf(a).receiveResult(req.intent, shadowOf(tp).getResultCode(), shadowOf(tp).getResultIntent());
  }

  /** The grid's cell at a start time on a weekday (columns run from today), or null. */
  static ScheduleCellView cell(MainActivity main, String time, int dayOfWeek) {
    ViewGroup times = main.findViewById(R.id.empl_left_bar_ll);
    ViewGroup rows = main.findViewById(R.id.schedule_rows_tl);
    // Adding 7 keeps the difference from going negative before the modulo. Example: today is
    // Wednesday (4) and the day asked for is Monday (2), so (2 - 4 + 7) % 7 = 5, the sixth column.
    int col = (dayOfWeek - Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 7) % 7;
    // Row r of the time bar labels row r of the table, so a matching label picks the row; a
    // missing time or a slot that is not a ScheduleCellView yields null.
    for (int r = 0; r < times.getChildCount(); r++)
      if (time.contentEquals(((TextView) times.getChildAt(r)).getText())) {
        View v = ((ViewGroup) rows.getChildAt(r)).getChildAt(col);
        return v instanceof ScheduleCellView ? (ScheduleCellView) v : null;
      }
    return null;
  }

  /**
   * Saved by editorFrom and reused by backTo, because receiveResult has to get back the same
   * intent the editor was started with.
   */
  static Intent editorIntent;

  /** Opens the editor the way MainActivity started it. */
  static ActEditScheduleItem editorFrom(MainActivity main) {
    editorIntent = shadowOf(main).getNextStartedActivityForResult().intent;
    return Robolectric.buildActivity(ActEditScheduleItem.class, editorIntent).setup().get();
  }

  /** Hands the editor's result to MainActivity and waits for the grid to reload. */
  static void backTo(MainActivity main, Activity editor) throws Exception {
    shadowOf(main).receiveResult(editorIntent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
    // Delivering the result starts a reload; waitLoaded blocks until it is done, so the cells read
    // afterwards are the new ones.
    MainActivityTest.waitLoaded(main);
  }

  static String dialogText() {
    return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alert_text1)).getText().toString();
  }

  @Test
  public void addItem_fromRoundButton_showsInTheGridOnItsDays() throws Exception {
    MainActivity main = MainActivityTest.launch();
    main.findViewById(R.id.main_add_round_btn).performClick();
    ActEditScheduleItem a = editorFrom(main);
    ((EditText) a.findViewById(R.id.name_etv)).setText("Biology");
    ((EditText) a.findViewById(R.id.desc_etv)).setText("Lab coat");
    // Each click toggles the checkbox, so one click ticks a day that started unticked.
    a.findViewById(R.id.mon_cb).performClick();
    a.findViewById(R.id.wed_cb).performClick();
    pickTime(a, R.id.time_btn, "14", "30");
    assertEquals("14:30", ((Button) a.findViewById(R.id.time_btn)).getText().toString());

    // the reminder wants battery optimisation off: the hint's OK opens the system screen
    a.findViewById(R.id.rmd_cb).performClick();
    a.findViewById(R.id.rmd_time_btn).performClick();
    // OK on the hint dialog, not the reminder tick itself, starts the system screen; idle runs the
    // work it posts.
    ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
    idle();
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(a).getNextStartedActivity().getAction());
    // With everything granted, the second tap on the reminder button goes straight to the time
    // picker.
    grantAll();
    pickTime(a, R.id.rmd_time_btn, "14", "15");

    // group from the profile popup
    ((ViewGroup) a.findViewById(R.id.vol_profile_btn_ll)).getChildAt(0).performClick();
    // The group popup belongs to the application's shadow, not to the activity's.
    ViewGroup popup = (ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView();
    childWithText(popup, "Math").performClick();
    idle();
    assertEquals("Math", ((TextView) ((ViewGroup) a.findViewById(R.id.vol_profile_btn_ll)).getChildAt(0)).getText().toString());

    a.findViewById(R.id.ok_btn).performClick();
    assertTrue(a.isFinishing());
    long id = shadowOf(a).getResultIntent().getLongExtra("id", -1);
    backTo(main, a);
    // The id in the result extra must be the database id that both ticked days' cells carry.
    assertEquals(id, cell(main, "14:30", Calendar.MONDAY).getDbID());
    assertEquals(id, cell(main, "14:30", Calendar.WEDNESDAY).getDbID());
    // Tuesday was not ticked, so its 14:30 slot stays empty.
    assertEquals(null, cell(main, "14:30", Calendar.TUESDAY));
    ContentValues cv = ScheduleDao.loadValues(id, app, db);
    assertEquals("Biology", cv.getAsString(app.getString(R.string.tc_sch_name)));
    assertEquals("Lab coat", cv.getAsString(app.getString(R.string.tc_sch_desc)));
    // The reminder is stored as hour × 100 + minute: 14:15 becomes 1415.
    assertEquals(1415, (int) cv.getAsInteger(app.getString(R.string.tc_sch_rtcalarm_hrmin)));
    assertEquals(3L, (long) cv.getAsLong(app.getString(R.string.tc_sch_profile_id))); // Math
  }

  @Test
  public void longPressOnEmptySlot_opensAtItsTime_andKeepsTheOtherDaysItems() throws Exception {
    grantAll();
    MainActivity main = MainActivityTest.launch();
    // 8:00 holds Math on Mon, Wed, Thu, Fri; Tuesday's slot is empty
    ViewGroup row = (ViewGroup) ((ViewGroup) main.findViewById(R.id.schedule_rows_tl)).getChildAt(0);
    // Row 0 is the earliest time, 8:00; the column comes from the same weekday formula as cell().
    row.getChildAt((Calendar.TUESDAY - Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 7) % 7).performLongClick();
    ActEditScheduleItem a = editorFrom(main);
    assertEquals("8:00", ((Button) a.findViewById(R.id.time_btn)).getText().toString());
    assertFalse(a.findViewById(R.id.mon_cb).isEnabled()); // taken by Math
    a.findViewById(R.id.tue_cb).performClick();
    a.findViewById(R.id.ok_btn).performClick();
    long id = shadowOf(a).getResultIntent().getLongExtra("id", -1);
    backTo(main, a);
    assertEquals(id, cell(main, "8:00", Calendar.TUESDAY).getDbID());
    // Monday's checkbox was disabled, so the new item stays off Monday even though Math holds that
    // slot.
    assertEquals(0, (int) ScheduleDao.loadValues(id, app, db).getAsInteger(app.getString(R.string.tc_sch_mon)));
  }

  @Test
  public void save_asksForExactAlarms_thenGoesOnOnceGranted() {
    // No "id" extra, so the editor opens on a new item.
    ActEditScheduleItem a = open(new Intent().putExtra("isav", 0));
    a.findViewById(R.id.fri_cb).performClick();
    a.findViewById(R.id.ok_btn).performClick();
    // The first OK opens the exact-alarm screen for result and leaves the editor open; once
    // grantAll has run, the second OK saves and finishes.
    ShadowActivity.IntentForResult screen = shadowOf(a).getNextStartedActivityForResult();
    assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, screen.intent.getAction());
    assertFalse(a.isFinishing());
    grantAll();
    a.findViewById(R.id.ok_btn).performClick();
    assertTrue(a.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
  }

  @Test
  public void noDayTicked_showsDaysMessage_andSavesNothing() {
    // The row count under the same query before and after the attempt shows that nothing was
    // inserted.
    int before = ScheduleDao.queryByKind(-1, 0, app, db).size();
    ActEditScheduleItem a = open(new Intent().putExtra("isav", 0));
    ((EditText) a.findViewById(R.id.name_etv)).setText("Biology");
    a.findViewById(R.id.ok_btn).performClick();
    assertEquals("Days !", dialogText());
    assertFalse(a.isFinishing());
    assertEquals(before, ScheduleDao.queryByKind(-1, 0, app, db).size());
  }

  @Test
  public void reminderAfterStart_showsRemindMessage_andSavesNothing() {
    grantAll();
    int before = ScheduleDao.queryByKind(-1, 0, app, db).size();
    // "hm" holds hour × 100 + minute, so 800 opens the editor at 8:00; a 9:00 reminder then falls
    // after the start and is refused.
    ActEditScheduleItem a = open(new Intent().putExtra("isav", 0).putExtra("hm", 800));
    a.findViewById(R.id.tue_cb).performClick();
    a.findViewById(R.id.rmd_cb).performClick();
    pickTime(a, R.id.rmd_time_btn, "9", "0");
    a.findViewById(R.id.ok_btn).performClick();
    assertEquals("Remind !", dialogText());
    assertFalse(a.isFinishing());
    assertEquals(before, ScheduleDao.queryByKind(-1, 0, app, db).size());
  }

  @Test
  public void midnightHour_in12HourFormat_showsTwelve() {
    Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "12");
    ActEditScheduleItem a = open(new Intent().putExtra("isav", 0).putExtra("hm", 30));
    // "hm" 30 is 0:30, and the 12-hour format shows hour 0 as 12; the expected text ends in two
    // spaces.
    assertEquals("12:30  ", ((Button) a.findViewById(R.id.time_btn)).getText().toString());
  }

  @Test
  public void editItem_fromItsCell_showsTheChangeInTheGrid() throws Exception {
    grantAll();
    MainActivity main = MainActivityTest.launch();
    // seeded: Math at 8:00 on Mon, Wed, Thu, Fri
    cell(main, "8:00", Calendar.MONDAY).performLongClick();
    ActEditScheduleItem a = editorFrom(main);
    assertEquals("Math", ((EditText) a.findViewById(R.id.name_etv)).getText().toString());
    assertEquals("Test", ((EditText) a.findViewById(R.id.desc_etv)).getText().toString());
    assertEquals("8:00", ((Button) a.findViewById(R.id.time_btn)).getText().toString());
    assertTrue(((CheckBox) a.findViewById(R.id.fri_cb)).isChecked());
    assertFalse(((CheckBox) a.findViewById(R.id.tue_cb)).isChecked());

    ((EditText) a.findViewById(R.id.name_etv)).setText("Algebra");
    // This click unticks Friday, which the item had.
    a.findViewById(R.id.fri_cb).performClick();
    pickTime(a, R.id.time_btn, "7", "45");
    a.findViewById(R.id.ok_btn).performClick();
    backTo(main, a);

    // The renamed item now starts at 7:45 on Monday, Friday's slot is empty because that day was
    // unticked, and the old 8:00 Monday slot is empty too.
    assertEquals("Algebra", MainActivityTest.name(cell(main, "7:45", Calendar.MONDAY)));
    assertEquals(null, cell(main, "7:45", Calendar.FRIDAY));
    assertEquals(null, cell(main, "8:00", Calendar.MONDAY));
  }

  @Test
  public void deleteItem_afterConfirm_leavesTheGrid() throws Exception {
    grantAll();
    MainActivity main = MainActivityTest.launch();
    cell(main, "8:00", Calendar.MONDAY).performLongClick();
    ActEditScheduleItem a = editorFrom(main);
    // The menu has to be opened first to show the delete button.
    a.findViewById(R.id.ft_menu).performClick();
    a.findViewById(R.id.delete_btn).performClick();
    Dialog confirm = ShadowDialog.getLatestDialog();
    confirm.findViewById(R.id.ok_btn).performClick();
    // idle runs the deletion the confirm button posted, before the test checks that the editor
    // finishes.
    idle();
    assertTrue(a.isFinishing());
    backTo(main, a);
    // Math was the only 8:00 item: the row is gone
    assertEquals("9:00", ((TextView) ((ViewGroup) main.findViewById(R.id.empl_left_bar_ll)).getChildAt(0)).getText().toString());
    // Item 1, the Monday 8:00 Math item, has no row left.
    assertEquals(0, ScheduleDao.loadValues(1, app, db).size());
  }
}
