/*
 * Tests ActBcpReader, the screen that opens for an ACTION_VIEW intent whose data is a document URI
 * served from a temporary storage folder. In the first test a real backup is written, the whole
 * database is deleted, and confirming the import must bring the data back and start MainActivity.
 * In the second test a file that is not a backup is opened, and the import must fail while the
 * data stays as it was. AsyncTask work runs inline, so idling the main looper is enough to finish
 * an import.
 */
package gmin.app.weekplan.schoolplan.lt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import host.LocalFolderDocumentsProvider;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import schedule.ui.BackupHelper;
import schedule.ui.DatabaseInitializer;
import schedule.ui.DbHelper;
import schedule.ui.ScheduleDatabase;
import schedule.ui.VolumeProfileStore;

@RunWith(RobolectricTestRunner.class)
public class ActBcpReaderTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  Application app;
  File downloads;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    new DatabaseInitializer(app).initialize("en");
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    // another app (a file manager, a mail app) hands the file over through the host's documents provider
    File storage = tmp.newFolder("storage");
    // Download is not created here: the first test leaves it to createBackup, and the second test
    // makes it itself.
    downloads = new File(storage, "Download");
    LocalFolderDocumentsProvider.serve(storage);
    Robolectric.buildContentProvider(LocalFolderDocumentsProvider.class).create(LocalFolderDocumentsProvider.providerInfo());
  }

  ActBcpReader openWith(String name) {
    // A view intent carrying a document URI is how another app hands a file to this screen.
    Intent view = new Intent(Intent.ACTION_VIEW, LocalFolderDocumentsProvider.documentUri("Download/" + name));
    return Robolectric.buildActivity(ActBcpReader.class, view).setup().get();
  }

  @Test
  public void backupFromAnotherApp_onAFreshInstall_isNamedRestoredAndTheAppOpens() {
    long id = ActAppConfigTest.renameMath(app, "Algebra");
    DbHelper db = new DbHelper(app);
    // The backup is written straight into Download, and the returned path supplies the file name
    // the reader is opened with.
    String path = BackupHelper.createBackup(downloads.getPath(), app, db, false);
    db.close();
    String name = new File(path).getName();
    // Deleting the database file leaves the import running on an app that has no schedule at all.
    app.deleteDatabase(ScheduleDatabase.DATABASE_NAME); // a new phone: the app was never opened

    ActBcpReader r = openWith(name);
    // The message shows the name from its "bcp" part onward when that part starts after the first
    // character, otherwise the whole name; for example, x_bcp_1 would be shown as bcp_1.
    String shown = name.indexOf("bcp") > 0 ? name.substring(name.indexOf("bcp")) : name;
    assertEquals("Import backup from:\n" + shown, ((TextView) r.findViewById(R.id.msg_tv)).getText().toString());
    r.findViewById(R.id.ok_btn).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Import OK, starting app...", ((TextView) r.findViewById(R.id.msg_tv)).getText().toString());
    // Starting the app is delayed, so two seconds are run before the started activity is checked.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));

    db = new DbHelper(app);
    // The subject keeps its row id through the backup, so the id taken before the database was
    // deleted finds the restored row.
    assertEquals("Algebra", VolumeProfileStore.getValuesById(id, app, db).getAsString(app.getString(R.string.tc_vp_name)));
    db.close();
    assertEquals(MainActivity.class.getName(), shadowOf(r).getNextStartedActivity().getComponent().getClassName());
    assertTrue(r.isFinishing());
  }

  @Test
  public void fileThatIsNoBackup_saysUnknownFileType() throws Exception {
    downloads.mkdirs();
    FileWriter w = new FileWriter(new File(downloads, "photo.jpg"));
    w.write("not a backup");
    w.close();
    // The rename is made on the fresh database from setUp and must survive the failed import.
    long id = ActAppConfigTest.renameMath(app, "Geometry");

    ActBcpReader r = openWith("photo.jpg");
    r.findViewById(R.id.ok_btn).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Unknown file type", ((TextView) r.findViewById(R.id.msg_tv)).getText().toString());
    assertEquals(View.GONE, r.findViewById(R.id.ok_btn).getVisibility());
    DbHelper db = new DbHelper(app);
    assertEquals("Geometry", VolumeProfileStore.getValuesById(id, app, db).getAsString(app.getString(R.string.tc_vp_name)));
    db.close();
  }
}
