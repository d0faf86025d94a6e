/*
 * Checks ScheduleDao's handling of alarms. One query returns both a plain reminder row and a
 * volume-switch row. Writing the fired values to a volume switch leaves its alarm time at its own
 * time. deleteAll reports success when it clears all 13 seeded lessons at once.
 */
package schedule.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;

import gmin.app.weekplan.schoolplan.lt.R;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScheduleDaoTest {

  /** AlarmScheduler reads reminders and volume switches from one query and marks them fired. */
  @Test
  public void alarmQueryReturnsBothKinds_firedVolumeSwitchKeepsItsTime() {
    Application app = RuntimeEnvironment.getApplication();
    new DatabaseInitializer(app).initialize("en");
    DbHelper db = new DbHelper(app);
    String is4av = app.getString(R.string.tc_sch_is4audiovol);
    String alarm = app.getString(R.string.tc_sch_rtcalarm_hrmin);
    ContentValues cv = new ContentValues();
    cv.put(app.getString(R.string.tc_sch_hrmin), TimeFormatUtil.toTimeCode(7, 30));
    cv.put(alarm, TimeFormatUtil.toTimeCode(7, 20));
    cv.put(is4av, 0);
    ScheduleDao.insert(cv, app, db);
    // cv still holds the 7:20 alarm code from the first row, yet the final check expects 22:00, so
    // a volume switch's alarm time is kept at its own time.
    cv.put(app.getString(R.string.tc_sch_hrmin), TimeFormatUtil.toTimeCode(22, 0));
    cv.put(is4av, 1);
    long volId = ScheduleDao.insert(cv, app, db);

    ArrayList<ScheduleEntry> alarms = ScheduleDao.queryAlarmsByDay(2, app, db);
    assertEquals(2, alarms.size());
    // The volume switch comes second in the result, after the reminder.
    assertEquals(1, (int) alarms.get(1).getValues().getAsInteger(is4av));

    // the values AlarmScheduler writes when the switch fires
    cv.clear();
    cv.put(is4av, 1);
    cv.put(app.getString(R.string.tc_sch_rtcalarm_lastfired_ts), 5L);
    ScheduleDao.update(volId, cv, app, db);
    assertEquals(TimeFormatUtil.toTimeCode(22, 0), (int) ScheduleDao.loadValues(volId, app, db).getAsInteger(alarm));
    db.close();
  }

  /** Clearing the 13 seeded lessons is a success, not only the clearing of a single row. */
  @Test
  public void deleteAll_ofSeveralRows_reportsSuccess() {
    Application app = RuntimeEnvironment.getApplication();
    new DatabaseInitializer(app).initialize("en");
    DbHelper db = new DbHelper(app);
    // Clearing all 13 seeded rows must return true, and no lesson may remain afterwards.
    assertTrue(ScheduleDao.deleteAll(app, db));
    assertEquals(0, ScheduleDao.queryByKind(-1, 0, app, db).size());
    db.close();
  }
}
