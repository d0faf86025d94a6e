package gmin.app.weekplan.schoolplan.lt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.KeyEvent;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import schedule.ui.DbHelper;
import schedule.ui.SyncTimestamps;

/**
 * The cloud copy is queued only when local data changed and the "ntbcp" preference is on.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudCopyTest {

    /** Starts the main screen and leaves it with Back; returns the cloud copy work queued since. */
    private static List<WorkInfo> startAndLeave(Context app) throws Exception {
        // Each call starts a new MainActivity, so each Back is a separate leave.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Queued copies are looked up by the unique work name "ntbcp".
        return WorkManager.getInstance(app).getWorkInfosForUniqueWork("ntbcp").get();
    }

    @Test
    public void leavingWithChangesAndCloudBackupOn_runsDriveCopy_whichStopsWithoutAccount() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // the host's part: the manifest's startup provider, and the process name WorkManager checks
        app.getApplicationInfo().processName = app.getPackageName();
        // WorkManager starts through this provider, whose authority is the package name plus
        // ".androidx-startup".
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class,
                "gmin.app.weekplan.schoolplan.lt.androidx-startup");
        android.content.SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);

        // cloud backup on, nothing changed: no copy
        prefs.edit().putBoolean("ntbcp", true).commit();
        assertEquals(0, startAndLeave(app).size());

        // a change, cloud backup off: no copy
        DbHelper db = new DbHelper(app);
        // Marks a local change. This mark is still pending at the end, because no upload took
        // place.
        SyncTimestamps.touchUpdated(app, db);
        prefs.edit().putBoolean("ntbcp", false).commit();
        assertEquals(0, startAndLeave(app).size());

        // both: BgWorkerDrive runs; with no Google account signed in it stops before the upload
        prefs.edit().putBoolean("ntbcp", true).commit();
        List<WorkInfo> work = startAndLeave(app);
        assertEquals(1, work.size());
        assertTrue(work.get(0).getTags().contains("gmin.app.weekplan.schoolplan.lt.ntbcp.BgWorkerDrive"));
        // Polls for up to 100 × 50 ms = 5 s, idling the main looper so WorkManager's callbacks can
        // run.
        for (int i = 0; i < 100 && !work.get(0).getState().isFinished(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("ntbcp").get();
        }
        // The work ends as SUCCEEDED even though it uploaded nothing.
        assertEquals(WorkInfo.State.SUCCEEDED, work.get(0).getState());
        assertTrue(SyncTimestamps.hasPendingUpload(app, db));
    }
}
