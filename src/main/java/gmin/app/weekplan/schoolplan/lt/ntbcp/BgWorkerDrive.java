/*
 * Runs a WorkManager job that starts a Drive backup when a Google account is signed in. It can
 * also supply a silent foreground notification on Android O and later. doWork first calls
 * checkDriveAccess, which needs a context and a last signed-in account and builds a Drive client
 * scoped to app-created files. Only a result of 0 lets DriveBackup start. getForegroundInfoAsync
 * is the only caller of createForegroundNotification and pairs its notification with id 10.
 */
package gmin.app.weekplan.schoolplan.lt.ntbcp;

import android.app.Notification;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.ForegroundInfo;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

import gmin.app.weekplan.schoolplan.lt.R;

import backup.DriveBackup;

public class BgWorkerDrive extends Worker {

    /**
     * Set once by the constructor; checkDriveAccess reports code 1 if it is null.
     */
    Context appContext;

    public BgWorkerDrive(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        appContext = context;
    }

    @Override
    public Result doWork() {
        // The backup runs only when checkDriveAccess returns 0; codes 1 and 2 skip it and the work
        // still reports its result.
        if (checkDriveAccess() == 0) {
            // The backup is started here, and doWork does not wait for any result from it.
            new DriveBackup(appContext).start();
        }
        return Result.success();
    }

    /**
     * Creates, or re-registers, the background-processing channel, then builds a minimum-priority
     * notification on it; below Android O it returns null.
     */
    private Notification createForegroundNotification(Context ctx) {
        String channelId = ctx.getString(R.string.text_NC_ID_BgProcessing);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String notificationTitle = ctx.getString(R.string.app_name);
            String channelName = ctx.getString(R.string.text_NCname_BgProcessing);
            // IMPORTANCE_NONE with the badge and sound turned off keeps the channel from alerting
            // the user.
            android.app.NotificationChannel notificationChannel =
                    new android.app.NotificationChannel(
                            channelId, channelName,
                            android.app.NotificationManager.IMPORTANCE_NONE);
            notificationChannel.setShowBadge(false);
            notificationChannel.setSound(null, new android.media.AudioAttributes.Builder()
                    .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(android.media.AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
            NotificationManagerCompat notificationManager =
                    NotificationManagerCompat.from(getApplicationContext());
            notificationManager.createNotificationChannel(notificationChannel);
            return new NotificationCompat.Builder(getApplicationContext(), channelId)
                    .setContentTitle(notificationTitle)
                    .setSmallIcon(R.drawable.ic_stbar_bgtask_empty)
                    .setSound(null, android.media.AudioManager.STREAM_NOTIFICATION)
                    .setPriority(NotificationCompat.PRIORITY_MIN)
                    .setFullScreenIntent(null, true)
                    .setAutoCancel(true)
                    .build();
        }
        // Reached only below O, which getForegroundInfoAsync never lets happen, because it checks
        // the SDK level before calling.
        return null;
    }

    //return 0-drive ok, 1-context error, 2-no signed-in account
    private int checkDriveAccess() {
        if (appContext == null) return 1;
        com.google.android.gms.auth.api.signin.GoogleSignInAccount account =
                GoogleSignIn.getLastSignedInAccount(appContext);

        if (account == null) return 2;

        // The credential asks only for the DRIVE_FILE scope, bound to the account found above.
        com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential credential = com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential.usingOAuth2(appContext, java.util.Collections.singleton(com.google.api.services.drive.DriveScopes.DRIVE_FILE));
        credential.setSelectedAccount(account.getAccount());

        new com.google.api.services.drive.Drive.Builder(com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport(),
                new com.google.api.client.json.gson.GsonFactory(),
                credential)
                .setApplicationName(appContext.getString(R.string.app_name))
                .build();

        return 0;
    }


    @NonNull
    @Override
    public com.google.common.util.concurrent.ListenableFuture<ForegroundInfo> getForegroundInfoAsync() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Id 10 is also the id BgWorkerAudio uses for its foreground notification.
            ForegroundInfo fgi = new ForegroundInfo(10, createForegroundNotification(getApplicationContext()));
            return com.google.common.util.concurrent.Futures.immediateFuture(fgi);
        }
        // Below O the Worker default is used, since no channel can be created there.
        return super.getForegroundInfoAsync();
    }
}
