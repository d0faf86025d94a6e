/*
 * Round-trips the app's data through BackupHelper. A text dump of the four tables (profiles,
 * schedule, tasks, history) is compared before backup and after restore, once every table has been
 * changed in between. Other tests check that the password stored in SharedPreferences gates a
 * restore, and that a file which is not a backup fails without touching the data. setUp uses a
 * bare Activity as the Context, seeds the database and targets a backup folder under the files
 * directory.
 */
package schedule.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.net.Uri;

import gmin.app.weekplan.schoolplan.lt.R;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackupHelperTest {
  private Activity act;
  private DbHelper db;
  private String dir;

  @Before
  public void setUp() {
    act = Robolectric.buildActivity(Activity.class).setup().get();
    new DatabaseInitializer(act).initialize("en");
    db = new DbHelper(act);
    dir = new File(act.getFilesDir(), "backup").getPath();
  }

  @After
  public void tearDown() {
    db.close();
  }

  /** All four tables as the backup writes them. */
  private String allData() {
    // The leading empty string forces string concatenation, whatever the four export calls return.
    return "" + VolumeProfileStore.exportProfiles(act, db) + ScheduleDao.exportAll(act, db)
        + TodoDao.exportAll(act, db) + HistoryStore.exportHistoryTexts(act, db);
  }

  private void setPassword(String pass) {
    act.getSharedPreferences(act.getPackageName(), 0).edit()
        .putString(act.getString(R.string.appBackupPass_shPrefName), pass).commit();
  }

  private boolean restore(String path) {
    // Returns whether the restore succeeded; the tests pair a false result with unchanged data.
    return BackupHelper.restoreBackup(false, BackupHelper.MODE_READ, Uri.fromFile(new File(path)), act, db);
  }

  @Test
  public void backupOfEditedData_restoresOverChangedData() {
    long todoId = TodoDao.queryByMode(0, 0, act, db, 2).get(0).getRowId();
    ContentValues cv = new ContentValues();
    // A name holding <, > and & checks that these characters survive the backup's encoding
    // unchanged.
    cv.put(act.getString(R.string.tc_td_name), "Buy <chalk> & ink");
    TodoDao.updateById(todoId, cv, act, db);
    cv.clear();
    cv.put(act.getString(R.string.tc_hist_item_name), "Homework");
    cv.put(act.getString(R.string.tc_hist_complete_ts), 1000L);
    HistoryStore.insertHistory(cv, act, db);
    String edited = allData();

    String path = BackupHelper.createBackup(dir, act, db, true);
    assertNotNull(path);
    assertTrue(new File(path).isFile());

    // Every table is changed after the backup, including an extra profile, so an exact match
    // proves that the restore replaced the data rather than merged it.
    TodoDao.deleteById(todoId, act, db);
    ScheduleDao.deleteAll(act, db);
    HistoryStore.deleteAllHistory(act, db);
    cv.clear();
    cv.put(act.getString(R.string.tc_vp_name), "Extra");
    VolumeProfileStore.insertProfile(cv, act, db);

    assertTrue(restore(path));
    assertEquals(edited, allData());
    assertEquals("Buy <chalk> & ink",
        TodoDao.readValues(todoId, act, db).getAsString(act.getString(R.string.tc_td_name)));
  }

  @Test
  public void passwordProtectedBackup_restoresOnlyWithThePassword() {
    setPassword("secret");
    String path = BackupHelper.createBackup(dir, act, db, false);
    ScheduleDao.deleteAll(act, db);

    setPassword("");
    // An empty password must fail and leave the cleared schedule empty; the right password brings
    // back the 13 seeded lessons.
    assertFalse(restore(path));
    assertEquals(0, ScheduleDao.queryByKind(-1, 0, act, db).size());

    setPassword("secret");
    assertTrue(restore(path));
    assertEquals(13, ScheduleDao.queryByKind(-1, 0, act, db).size());
  }

  @Test
  public void fileThatIsNotABackup_failsAndChangesNothing() throws Exception {
    File f = new File(act.getFilesDir(), "notes.txt");
    FileWriter w = new FileWriter(f);
    // A short text file that is not a backup; restoring it must fail and leave every table as it
    // was.
    w.write("<r1><0>bm90</0></r>\n");
    w.close();
    String before = allData();

    assertFalse(restore(f.getPath()));
    assertEquals(before, allData());
  }
}
