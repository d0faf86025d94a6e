/*
 * Runs DatabaseInitializer twice against one application. The first run must create and seed
 * profiles, lessons, tasks, config rows and an empty history table. An edited profile name and
 * config value are then written, the helper is closed, and the initializer runs again. The second
 * run must keep the edits and add no seeded rows.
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
public class DatabaseInitializerTest {

  @Test
  public void firstRun_createsAndSeedsTables_secondRunKeepsThem() {
    Application app = RuntimeEnvironment.getApplication();
    assertTrue(new DatabaseInitializer(app).initialize("en"));
    DbHelper db = new DbHelper(app);

    // profiles: Default and 8 subjects for the timetable, 4 for volume switching
    assertEquals(9, VolumeProfileStore.getProfilesByKind(0, app, db).size());
    assertEquals(4, VolumeProfileStore.getProfilesByKind(1, app, db).size());
    // timetable: 13 lessons, the earliest Math at 8:00
    ArrayList<ScheduleEntry> lessons = ScheduleDao.queryByKind(0, 0, app, db);
    assertEquals(13, lessons.size());
    ContentValues first = lessons.get(0).getValues();
    // The first lesson returned is the earliest, at 8:00, and its profile id leads to the Math
    // profile.
    assertEquals(TimeFormatUtil.toTimeCode(8, 0), (int) first.getAsInteger(app.getString(R.string.tc_sch_hrmin)));
    long mathId = first.getAsLong(app.getString(R.string.tc_sch_profile_id));
    assertEquals(app.getString(R.string.test_pname_Math),
        VolumeProfileStore.getValuesById(mathId, app, db).getAsString(app.getString(R.string.tc_vp_name)));
    // tasks: 4 undated and 4 dated
    assertEquals(8, TodoDao.queryByMode(Long.MIN_VALUE, Long.MAX_VALUE, app, db, 0).size());
    assertEquals(4, TodoDao.queryByMode(0, 0, app, db, 2).size());
    // config rows, history table present and empty
    assertEquals("1", DatabaseInitializer.getConfigValue(app, db, app.getString(R.string.appCfg_appRunState)));
    assertEquals("15000", DatabaseInitializer.readConfig(app).getAsString(app.getString(R.string.appCfg_alertPeriodMs)));
    assertEquals(0, HistoryStore.getHistoryEntriesForPeriod(app, db, 6).size());

    // a second run leaves edited and seeded data as it is
    ContentValues cv = new ContentValues();
    cv.put(app.getString(R.string.tc_vp_name), "Algebra");
    VolumeProfileStore.updateProfile(mathId, cv, app, db);
    DatabaseInitializer.updateConfigValue(app, db, app.getString(R.string.appCfg_alertPeriodMs), "60000");
    // The helper is closed before the second initialization and reopened after it.
    db.close();
    assertTrue(new DatabaseInitializer(app).initialize("en"));
    db = new DbHelper(app);
    assertEquals("Algebra",
        VolumeProfileStore.getValuesById(mathId, app, db).getAsString(app.getString(R.string.tc_vp_name)));
    // 13 is 9 + 4, so kind -1 covers both kinds, and the second run added no profile.
    assertEquals(13, VolumeProfileStore.getProfilesByKind(-1, app, db).size());
    assertEquals(13, ScheduleDao.queryByKind(-1, 0, app, db).size());
    assertEquals(8, TodoDao.queryByMode(Long.MIN_VALUE, Long.MAX_VALUE, app, db, 0).size());
    assertEquals("60000", DatabaseInitializer.getConfigValue(app, db, app.getString(R.string.appCfg_alertPeriodMs)));
    db.close();
  }
}
