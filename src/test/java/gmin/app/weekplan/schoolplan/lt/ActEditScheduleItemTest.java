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
import schedule.ui.ScheduleDao;

@RunWith(RobolectricTestRunner.class)
public class ActEditScheduleItemTest {

  Application app;
  DbHelper db;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    new DatabaseInitializer(app).initialize("en");
    db = new DbHelper(app);
  }

  /** What a user grants on the system screens that the save's checks open. */
  void grantAll() {
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    ShadowAlarmManager.setCanScheduleExactAlarms(true);
    shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
  }

  ActEditScheduleItem open(Intent extras) {
    Intent i = new Intent(app, ActEditScheduleItem.class).putExtras(extras);
    return Robolectric.buildActivity(ActEditScheduleItem.class, i).setup().get();
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  static View childWithText(ViewGroup g, String text) {
    for (int i = 0; i < g.getChildCount(); i++) {
      View v = g.getChildAt(i);
      if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
      if (v instanceof ViewGroup && childWithText((ViewGroup) v, text) != null) return childWithText((ViewGroup) v, text);
    }
    return null;
  }

  /** Taps a time button, picks hour and minute in TimePickerDlgAct and hands its result back. */
  static void pickTime(Activity a, int buttonId, String hour, String minute) {
    a.findViewById(buttonId).performClick();
    ShadowActivity.IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
    assertEquals(TimePickerDlgAct.class.getName(), req.intent.getComponent().getClassName());
    TimePickerDlgAct tp = Robolectric.buildActivity(TimePickerDlgAct.class, req.intent).setup().get();
    childWithText((ViewGroup) tp.findViewById(R.id.hr_ll), hour).performClick();
    childWithText((ViewGroup) tp.findViewById(R.id.mins_ll), minute).performClick();
    tp.findViewById(R.id.dlg_ok_btn).performClick();
    shadowOf(a).receiveResult(req.intent, shadowOf(tp).getResultCode(), shadowOf(tp).getResultIntent());
  }

  static String dialogText() {
    return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alert_text1)).getText().toString();
  }

  @Test
  public void addItem_withReminderAndGroup_isSavedOnItsDays() {
    int before = ScheduleDao.queryByDay(0, 0, app, db).size();
    ActEditScheduleItem a = open(new Intent().putExtra("isav", 0));
    ((EditText) a.findViewById(R.id.name_etv)).setText("Biology");
    ((EditText) a.findViewById(R.id.desc_etv)).setText("Lab coat");
    a.findViewById(R.id.mon_cb).performClick();
    a.findViewById(R.id.wed_cb).performClick();
    pickTime(a, R.id.time_btn, "14", "30");
    assertEquals("14:30", ((Button) a.findViewById(R.id.time_btn)).getText().toString());

    // the reminder wants battery optimisation off: the hint's OK opens the system screen
    a.findViewById(R.id.rmd_cb).performClick();
    a.findViewById(R.id.rmd_time_btn).performClick();
    ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
    idle();
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(a).getNextStartedActivity().getAction());
    grantAll();
    pickTime(a, R.id.rmd_time_btn, "14", "15");

    // group from the profile popup
    ((ViewGroup) a.findViewById(R.id.vol_profile_btn_ll)).getChildAt(0).performClick();
    ViewGroup popup = (ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView();
    childWithText(popup, "Math").performClick();
    idle();
    assertEquals("Math", ((TextView) ((ViewGroup) a.findViewById(R.id.vol_profile_btn_ll)).getChildAt(0)).getText().toString());

    a.findViewById(R.id.ok_btn).performClick();
    assertTrue(a.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    long id = shadowOf(a).getResultIntent().getLongExtra("id", -1);
    ContentValues cv = ScheduleDao.loadValues(id, app, db);
    assertEquals("Biology", cv.getAsString(app.getString(R.string.tc_sch_name)));
    assertEquals("Lab coat", cv.getAsString(app.getString(R.string.tc_sch_desc)));
    assertEquals(1430, (int) cv.getAsInteger(app.getString(R.string.tc_sch_hrmin)));
    assertEquals(1415, (int) cv.getAsInteger(app.getString(R.string.tc_sch_rtcalarm_hrmin)));
    assertEquals(1, (int) cv.getAsInteger(app.getString(R.string.tc_sch_mon)));
    assertEquals(1, (int) cv.getAsInteger(app.getString(R.string.tc_sch_wed)));
    assertEquals(0, (int) cv.getAsInteger(app.getString(R.string.tc_sch_tue)));
    assertEquals(3L, (long) cv.getAsLong(app.getString(R.string.tc_sch_profile_id))); // Math
    assertEquals(before + 1, ScheduleDao.queryByDay(0, 0, app, db).size());
  }

  @Test
  public void save_asksForExactAlarms_thenGoesOnOnceGranted() {
    ActEditScheduleItem a = open(new Intent().putExtra("isav", 0));
    a.findViewById(R.id.fri_cb).performClick();
    a.findViewById(R.id.ok_btn).performClick();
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
    int before = ScheduleDao.queryByDay(-1, 0, app, db).size();
    ActEditScheduleItem a = open(new Intent().putExtra("isav", 0));
    ((EditText) a.findViewById(R.id.name_etv)).setText("Biology");
    a.findViewById(R.id.ok_btn).performClick();
    assertEquals("Days !", dialogText());
    assertFalse(a.isFinishing());
    assertEquals(before, ScheduleDao.queryByDay(-1, 0, app, db).size());
  }

  @Test
  public void reminderAfterStart_showsRemindMessage_andSavesNothing() {
    grantAll();
    int before = ScheduleDao.queryByDay(-1, 0, app, db).size();
    ActEditScheduleItem a = open(new Intent().putExtra("isav", 0).putExtra("hm", 800));
    a.findViewById(R.id.tue_cb).performClick();
    a.findViewById(R.id.rmd_cb).performClick();
    pickTime(a, R.id.rmd_time_btn, "9", "0");
    a.findViewById(R.id.ok_btn).performClick();
    assertEquals("Remind", dialogText());
    assertFalse(a.isFinishing());
    assertEquals(before, ScheduleDao.queryByDay(-1, 0, app, db).size());
  }

  @Test
  public void editItem_opensWithItsValues_andSavesTheChange() {
    grantAll();
    // seeded: Math at 8:00 on Mon, Wed, Thu, Fri
    ActEditScheduleItem a = open(new Intent().putExtra("isav", 0).putExtra("id", 1L));
    assertEquals("Math", ((EditText) a.findViewById(R.id.name_etv)).getText().toString());
    assertEquals("8:00", ((Button) a.findViewById(R.id.time_btn)).getText().toString());
    assertTrue(((CheckBox) a.findViewById(R.id.fri_cb)).isChecked());
    assertFalse(((CheckBox) a.findViewById(R.id.tue_cb)).isChecked());

    ((EditText) a.findViewById(R.id.name_etv)).setText("Algebra");
    a.findViewById(R.id.fri_cb).performClick();
    pickTime(a, R.id.time_btn, "7", "45");
    a.findViewById(R.id.ok_btn).performClick();

    assertEquals(1L, shadowOf(a).getResultIntent().getLongExtra("id", -1));
    ContentValues cv = ScheduleDao.loadValues(1, app, db);
    assertEquals("Algebra", cv.getAsString(app.getString(R.string.tc_sch_name)));
    assertEquals(745, (int) cv.getAsInteger(app.getString(R.string.tc_sch_hrmin)));
    assertEquals(0, (int) cv.getAsInteger(app.getString(R.string.tc_sch_fri)));
    assertEquals(1, (int) cv.getAsInteger(app.getString(R.string.tc_sch_mon)));
  }

  @Test
  public void deleteItem_afterConfirm_removesIt() {
    grantAll();
    ActEditScheduleItem a = open(new Intent().putExtra("isav", 0).putExtra("id", 1L));
    a.findViewById(R.id.ft_menu).performClick();
    a.findViewById(R.id.delete_btn).performClick();
    Dialog confirm = ShadowDialog.getLatestDialog();
    confirm.findViewById(R.id.ok_btn).performClick();
    idle();
    assertTrue(a.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    assertEquals(0, ScheduleDao.loadValues(1, app, db).size());
  }
}
