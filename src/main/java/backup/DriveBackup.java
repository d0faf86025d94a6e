package backup;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.FileContent;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;

import java.util.Collections;

import gmin.app.weekplan.schoolplan.lt.R;

import schedule.ui.BackupHelper;
import schedule.ui.DbHelper;
import schedule.ui.SyncTimestamps;

/**
 * The cloud backup copy: writes a backup file with BackupHelper and uploads it to the signed-in
 * account's Drive (drive.file scope: only files this app created are reachable), then records
 * the upload time so that SyncTimestamps.hasPendingUpload turns false until the next change.
 * Runs blocking, on BgWorkerDrive's background thread.
 */
public class DriveBackup {

    static final String MIME_TYPE = "application/x-binary";

    private final Context context;

    public DriveBackup(Context context) {
        this.context = context;
    }

    /**
     * @return true when the backup was uploaded; false without a signed-in account, when the
     * backup could not be written, or when the upload failed (the upload stays pending)
     */
    public boolean start() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        // Both are checked because the credential needs the Android account, which a sign-in
        // result can lack.
        if (account == null || account.getAccount() == null) return false;

        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(context,
                Collections.singleton(DriveScopes.DRIVE_FILE));
        credential.setSelectedAccount(account.getAccount());
        Drive drive = new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential)
                .setApplicationName(context.getString(R.string.app_name))
                .build();

        // Closed in finally, also when the backup or the upload fails.
        DbHelper dbHelper = new DbHelper(context);
        java.io.File backupFile = null;
        try {
            // Taken before the backup is read: a change made meanwhile stays pending.
            long backupTs = System.currentTimeMillis();
            // The backup is written to the cache directory; null means it could not be written.
            String path = BackupHelper.createBackup(context.getCacheDir().getAbsolutePath(), context, dbHelper, false);
            if (path == null) return false;
            backupFile = new java.io.File(path);

            File metadata = new File();
            metadata.setName(backupFile.getName());
            metadata.setMimeType(MIME_TYPE);
            // Only the new file's id is requested back, and the returned file is not used.
            drive.files().create(metadata, new FileContent(MIME_TYPE, backupFile))
                    .setFields("id")
                    .execute();

            // Recorded only after execute() returned, so a failed upload leaves the change
            // pending.
            SyncTimestamps.setUploadedTs(context, dbHelper, backupTs);
            return true;
        } catch (java.io.IOException e) {
            // Network and Drive errors arrive as IOException; the upload stays pending.
            return false;
        } finally {
            // The local copy is removed on every path once it exists, uploaded or not.
            if (backupFile != null) backupFile.delete();
            dbHelper.close();
        }
    }
}
