/*
 * Starts the repeating alarm tone when its input action is "BB", and supplies a silent foreground
 * notification on Android O and later. It builds AlarmAudioService directly with the app context
 * instead of starting the service, so startAlarm launches the playback thread in this process.
 * doWork returns success as soon as that thread is started, without waiting for the alert to end.
 * A missing action fails; any other action succeeds with nothing done.
 */
package gmin.app.weekplan.schoolplan.lt.rmd;

import android.app.Notification;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Data;
import androidx.work.ForegroundInfo;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import gmin.app.weekplan.schoolplan.lt.R;

public class BgWorkerAudio extends Worker {

    Context appContext;

    public BgWorkerAudio(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        appContext = context;
    }

    @NonNull
    @Override
    public Result doWork() {
        Data input = this.getInputData();
        String act = input.getString(BgWorker.KEY_ACTION);
        if (act == null || act.isEmpty()) return Result.failure();

        // The constructor sets the context that playAlarmTone needs, because onCreate is never
        // called on an instance made this way.
        AlarmAudioService audioService = new AlarmAudioService(appContext);
        if (act.equals("BB")) {
            audioService.startAlarm();
        }

        return Result.success();
    }

    /**
     * Uses the same channel id as BgWorkerDrive, so both workers' notices share one channel.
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
        // Null only below O, a case getForegroundInfoAsync never reaches.
        return null;
    }

    @NonNull
    @Override
    public ListenableFuture<ForegroundInfo> getForegroundInfoAsync() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification id 10, the same one BgWorkerDrive uses.
            ForegroundInfo fgi = new ForegroundInfo(10, createForegroundNotification(getApplicationContext()));
            return com.google.common.util.concurrent.Futures.immediateFuture(fgi);
        }
        return super.getForegroundInfoAsync();
    }
}
