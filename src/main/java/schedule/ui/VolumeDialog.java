/*
 * Shows a popup with a seek bar for the alarm volume, plays a preview at each new position and
 * reports the final value when the popup closes. showVolumeDialog stores its arguments in static
 * fields that VolumeSeekListener reads, so only one dialog's state exists at a time and the
 * listener relies on those fields being set first. The seek bar range is the device's music-stream
 * maximum, and the title shows the position as a whole percentage. On dismiss, sendVolumeMessage
 * posts the last volume as Message.arg1 to the caller's callback.
 */
package schedule.ui;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import app.alarm.AlarmSoundPlayer;

import dialog.DialogBuilder;

import gmin.app.weekplan.schoolplan.lt.R;

public class VolumeDialog {

    static Activity activity;
    private static View dialogView;
    static VolumeSeekListener seekListener = new VolumeSeekListener();

    static DbHelper dbHelper;
    static AlarmSoundPlayer tonePlayer;
    static int volume;
    static String toneUri;
    private static DialogBuilder dialog;
    public static void showVolumeDialog(final Activity act, View anchor
            , DbHelper dbh, int vol, String tone
            , final Handler.Callback callb) {
        activity = act; dbHelper = dbh; volume = vol; toneUri = tone;
        // The player previews the chosen volume on every seek change, using toneUri to pick the
        // sound.
        tonePlayer = new AlarmSoundPlayer(act);
        dialog = new DialogBuilder();
        dialog.create(act, R.layout.audio_cfg_dlg);
        dialogView = dialog.getContentView();
        PopupWindow dlg = dialog.getPopupWindow();

        AudioManager audio = (AudioManager) act.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        SeekBar volumeSeekBar = (SeekBar) dialogView.findViewById(R.id.vol_sb);
        volumeSeekBar.setMax(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        // Progress is set before the listener is attached, so the starting value does not play a
        // preview.
        volumeSeekBar.setProgress(vol);
        volumeSeekBar.setOnSeekBarChangeListener(seekListener);

        // Integer percentage rounded down: vol 7 with a maximum of 15 gives 700 / 15 = 46 %.
        int vp = 100*vol/volumeSeekBar.getMax();
        dialog.setTitle(act.getString(R.string.text_audioVolume) +"   "+ vp + " %");

        // Any way of closing the popup reports the volume, so the caller gets the last seek value,
        // or vol itself if the bar was never moved.
        dlg.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // send the message about the done selection
                sendVolumeMessage(callb);
            }
        });
        dialog.show(act, anchor, ThemeUtil.getThemeIndex(act));
    }

    /**
     * Reads the shared volume field, so it reports whatever the listener stored last; the return
     * value is always true.
     */
    static public boolean sendVolumeMessage(final Handler.Callback callb){
        Handler uiHandler = new Handler(callb);
        Message msg = new Message();
        msg.arg1 = volume;
        uiHandler.sendMessage(msg);
        return true;
    }

    static class VolumeSeekListener implements SeekBar.OnSeekBarChangeListener {
        // OnSeekBarChangeListener mandatory methods:
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        // notification method to be called when progress changed:
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {
            // Every change, including ones not made by the user, updates volume and replays the
            // tone at that level.
            volume = progress;
            tonePlayer.playAlarm(volume, toneUri);
            int vp = 100*progress/seekBar.getMax();
            dialog.setTitle(activity.getString(R.string.text_audioVolume) +"   "+ vp + " %");
        }
    }
}
