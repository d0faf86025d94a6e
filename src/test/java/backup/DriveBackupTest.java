package backup;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.Storage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import schedule.ui.DatabaseInitializer;
import schedule.ui.DbHelper;
import schedule.ui.SyncTimestamps;

@RunWith(RobolectricTestRunner.class)
public class DriveBackupTest {

    @Test
    public void signedIn_uploadFailsWithoutPlayServices_changeStaysPending_noFileLeft() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        new DatabaseInitializer(app).initialize("en");
        DbHelper db = new DbHelper(app);
        // Marks the data as changed, so an upload is pending; a failed upload must leave it
        // pending.
        SyncTimestamps.touchUpdated(app, db);
        // the host's part: a Google account signed in earlier
        Storage.getInstance(app).saveDefaultGoogleSignInAccount(
                GoogleSignInAccount.fromAccount(new Account("user@example.com", "com.google")),
                GoogleSignInOptions.DEFAULT_SIGN_IN);

        // as in BgWorkerDrive, off the main thread; the backup file is written, and the upload
        // stops at the OAuth token, which only Play services can give
        final boolean[] uploaded = {true};
        Thread worker = new Thread(() -> uploaded[0] = new DriveBackup(app).start());
        worker.start();
        // The bound keeps a hung upload from blocking the run; on timeout the flag is still true
        // and the test fails.
        worker.join(60000);

        assertFalse(uploaded[0]);
        assertTrue(SyncTimestamps.hasPendingUpload(app, db));
        // The backup file written before the upload must be removed when the upload fails.
        assertEquals(0, app.getCacheDir().list().length);
    }
}
