/*
 * Repeats an alarm tone, or vibrates, on a background thread for as long as the shared preference
 * flag "alen" stays true, and holds a wake lock while it runs. startAlarm and onStartCommand both
 * go through startPlaybackThread, which allows only one live thread per instance. That thread
 * reads the alert period from config, plays one tone per period, and rereads "alen" after each
 * sleep. stopAlarm, or RTCAlarmRcv4Beep, clears the flag and releases the lock, so the loop ends
 * at its next check. The wake lock and the saved music volume are static, so every instance and
 * the static helpers share them.
 */
package gmin.app.weekplan.schoolplan.lt.rmd;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Process;
import android.os.Vibrator;

import power.BatteryOptimiserCheck;

import gmin.app.weekplan.schoolplan.lt.R;

import schedule.ui.DatabaseInitializer;

//Audio play or vibration
public class AlarmAudioService extends android.app.Service {
    /**
     * Created lazily for each tone and released on completion or on error, so each repeat uses a
     * fresh player.
     */
    MediaPlayer mediaPlayer = null;
    private final IBinder binder = new AlarmBinder();
    /**
     * Set either by the one-argument constructor or by onCreate; while it is null, no tone plays
     * and no loop runs.
     */
    Context context = null;
    Thread playbackThread;
    /**
     * A value of -1 means no volume is saved. Any other value is the music volume to restore once
     * the current tone ends or fails.
     */
    static int savedVolume = -1;

    public AlarmAudioService() {
    }

    public AlarmAudioService(Context hostActivityContext) {
        context = hostActivityContext;
    }

    public static String wakeLockTag() {
        return "wpsch:lt:ALS643k93aU";
    }

    /**
     * Releases only a lock that is held, then drops the reference so the next acquire makes a new
     * one.
     */
    public static void releaseWakeLock(Context context) {
        if (wakeLock != null && wakeLock.isHeld()) {
            new BatteryOptimiserCheck().releaseWakeLock(context, wakeLock);
            wakeLock = null;
        }
    }

    public static void acquireWakeLock(Context context) {
        // Acquires only when no lock is held, so repeated calls from prepareStart and the playback
        // thread do not stack locks.
        if (wakeLock == null || !wakeLock.isHeld())
            wakeLock = new BatteryOptimiserCheck().acquireWakeLock(context, wakeLockTag());
    }

    /** Keeps the device awake from the alarm check until the playback thread holds the lock. */
    public static void prepareStart(Context context) {
        acquireWakeLock(context);
    }

    /** Frees the wake lock before the service is stopped. */
    public static void prepareStop(Context context) {
        releaseWakeLock(context);
    }

    /** Stops a ringing alert, as RTCAlarmRcv4Beep does for "BE". */
    public static void stopAlarm(Context context) {
        // commit writes synchronously, so the playback thread sees false at its next check.
        context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit()
                .putBoolean("alen", false).commit();
        releaseWakeLock(context);
        context.stopService(new Intent(context, AlarmAudioService.class));
    }

    private void startPlaybackThread() {
        // A second start while an alert is already ringing does nothing.
        if (playbackThread != null && playbackThread.isAlive()) return;
        playbackThread = new Thread(new Runnable() {
            private void runAlertLoop() {
                if (context == null) return;
                Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

                acquireWakeLock(context);

                // The period comes from config as a string, and a non-numeric value throws out of
                // the thread before any tone plays.
                long alert_period = Long.parseLong(DatabaseInitializer.loadConfigValue(context,
                        context.getString(R.string.appCfg_alertPeriodMs)));

                SharedPreferences sp = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
                boolean alertOn = sp.getBoolean("alen", false);
                while (alertOn) {
                    playAlarmTone();

                    //then wait... alert sleep time
                    long sleepStart = System.currentTimeMillis();
                    // Example with a 5000 ms period: the tone plays at 0, the thread sleeps 5000
                    // ms, then rereads "alen". If the flag is still true, the time check fails and
                    // breaks to the outer loop, which plays again. A stop therefore takes effect
                    // within one period.
                    while (alertOn) {
                        if (System.currentTimeMillis() < sleepStart + alert_period) {
                            try {
                                // An interrupted sleep is swallowed, and the flag is reread as
                                // usual.
                                Thread.sleep(alert_period);
                            } catch (Exception exc) {
                            }
                        } else break;

                        alertOn = sp.getBoolean("alen", false);
                    }
                }
                // Releases the lock held for the loop once "alen" is false.
                releaseWakeLock(context);
            }

            @Override
            public void run() {
                runAlertLoop();
            }
        });
        playbackThread.start();
    }

    public void startAlarm() {
        startPlaybackThread();
    }

    private void playAlarmTone() {
        if (context == null) return;

        AudioManager audio =
                (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);


        // Silent mode plays nothing, vibrate mode vibrates, and any other mode falls to default
        // and plays the configured tone.
        switch (audio.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT: //silent mode
                return;
            default: {
                if (mediaPlayer == null)
                    mediaPlayer = new MediaPlayer();

                ContentValues cfg = DatabaseInitializer.readConfig(context);
                String ringtone = cfg.getAsString(context.getString(R.string.appCfg_rmdToneUriStr));


                // With no tone configured, this repeat is silent but the loop still keeps its
                // timing.
                if (ringtone == null || ringtone.trim().length() == 0) return;
                int volumeLevel = cfg.getAsInteger(context.getString(R.string.appCfg_rmdVolume));

                Uri toneUri = Uri.parse(ringtone);
                try {
                    AudioManager am =
                            (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                    // Save current music volume, unless an earlier tone's restore is still due
                    if (savedVolume == -1)
                        savedVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
                    // Set the volume desired
                    am.setStreamVolume(AudioManager.STREAM_MUSIC, volumeLevel, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                    mediaPlayer.setDataSource(context, toneUri);
                    // On completion the saved volume is restored and the player released, so the
                    // next repeat builds a new one.
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            // Restore saved volume
                            if (savedVolume != -1) {
                                AudioManager am =
                                        (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                                am.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume,
                                        AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                                savedVolume = -1;
                            }
                            mediaPlayer.reset();
                            mediaPlayer.release();
                            mediaPlayer = null;
                        }
                    });
                    // prepare blocks the playback thread, not the caller of startAlarm.
                    mediaPlayer.prepare();
                    mediaPlayer.start();

                } catch (Exception e) {
                    // A tone that fails still restores the user's music volume before the player
                    // is dropped.
                    if (savedVolume != -1) {
                        AudioManager am =
                                (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                        am.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume,
                                AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                        savedVolume = -1;
                    }
                    // a player that failed is not reused; the next repeat makes a new one
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
                break;
            }
            case AudioManager.RINGER_MODE_VIBRATE: //vibrate mode
                Vibrator vibrator =
                        (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator == null) return;

                if (vibrator.hasVibrator()) { // Check if device has a vibrator
                    try {
                        // Vibrates once for 350 ms on each repeat.
                        vibrator.vibrate(350);
                    } catch (Exception e) {
                    }
                }
                break;
        }
    }

    @Override
    public IBinder onBind(Intent i) {
        // The binder has no methods, so a bound client can only hold the connection.
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Services created by the system get the application context here, which lets playback
        // run.
        context = getApplicationContext();
    }

    @Override
    public void onDestroy() {
        if (context != null) {
            // Releases the shared lock if the loop still held it when the service is destroyed.
            if (wakeLock != null && wakeLock.isHeld()) {
                new BatteryOptimiserCheck().releaseWakeLock(context, wakeLock);
                wakeLock = null;
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Starting through an intent has the same effect as startAlarm.
        startPlaybackThread();

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onUnbind(Intent i) {

        return super.onUnbind(i);
    }

    /**
     * Static, so releaseWakeLock from a receiver can free a lock taken by a playback thread in any
     * instance.
     */
    private static PowerManager.WakeLock wakeLock;

    public class AlarmBinder extends Binder {
    }
}
