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

/**
 * Worker that checks for a signed-in Google account and, when the account check passes, starts a
 * Drive backup.
 */
public class BgWorkerDrive extends Worker {

    Context appContext;

    public BgWorkerDrive(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        appContext = context;
    }

    @Override
    public Result doWork() {
        // The backup runs only when uploadToDrive returns 0; codes 1 and 2 skip it and the work
        // still reports its result.
        if (uploadToDrive() == 0) {
            new DriveBackup(appContext).start();
        }
        return Result.c();
    }

    /**
     * Builds the low-importance, silent notification for foreground work; returns null below
     * Android O, where no channel can be created.
     */
    private Notification createForegroundNotification(Context ctx) {
        String channelId = ctx.getString(R.string.text_NC_ID_BgProcessing);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String notificationTitle = ctx.getString(R.string.app_name);
            String channelName = ctx.getString(R.string.text_NCname_BgProcessing);
            android.app.NotificationChannel notificationChannel =
                    new android.app.NotificationChannel(
                            channelId, channelName,
                            android.app.NotificationManager.IMPORTANCE_NONE);
            notificationChannel.setShowBadge(false);
            // A null sound on the channel keeps the background notice silent; the attributes are
            // required by the call signature.
            notificationChannel.setSound(null, new android.media.AudioAttributes.Builder()
                    .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(android.media.AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
            NotificationManagerCompat notificationManager =
                    NotificationManagerCompat.from(getApplicationContext());
            notificationManager.createNotificationChannel(notificationChannel);
            return new NotificationCompat.Builder(getApplicationContext(), channelId)
                    .j(notificationTitle)
                    .q(R.drawable.ic_stbar_bgtask_empty)
                    .r(null, android.media.AudioManager.STREAM_NOTIFICATION)
                    .p(-2)
                    .m(null, true)
                    .f(true)
                    .b();
        }
        return null;
    }

    //return 0-drive ok, 1-context error, 2-no signed-in account
    private int uploadToDrive() {
        if (appContext == null) return 1;
        com.google.android.gms.auth.api.signin.GoogleSignInAccount account =
                GoogleSignIn.getLastSignedInAccount(appContext);

        if (account == null) return 2;

        account.e();
        account.f();

        // The credential is limited to the drive.file scope, so only files this app created are
        // reachable.
        a4.a_2 credential = a4.a_2.d(appContext, java.util.Collections.singleton("https://www.googleapis.com/auth/drive.file"));
        credential.c(account.c());

        new n4.a_2.a_3(x3.a_2.a(),
                new k4.a_2(),
                credential)
                .j(appContext.getString(R.string.app_name))
                .h();

        return 0;
    }


    @NonNull
    @Override
    public ForegroundInfo getForegroundInfo() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The built ForegroundInfo is not returned; the caller receives the default from the
            // superclass.
            ForegroundInfo fgi = new ForegroundInfo(10, createForegroundNotification(getApplicationContext()));
        }
        return super.getForegroundInfo();
    }
}
