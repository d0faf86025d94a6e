/*
 * Plays one audio file on the music stream at a requested volume. It saves the stream's current
 * volume first and restores it when playback completes or fails to start. A savedVolume of -1
 * means nothing is saved, so a second call during playback keeps the first saved level. The
 * completion listener releases the player, and the next playAlarm creates a new one.
 */
package app.alarm;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

public class AlarmSoundPlayer {

	MediaPlayer player = null;
	Context appContext = null;
	int audioStream = AudioManager.STREAM_ALARM;
	/**
	 * Releases the player, then restores the saved volume only while the ringer is in normal mode.
	 */
	MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			try {
				player.release();
				player = null;
			} catch (Exception e) {
			}
		AudioManager audioManager = (AudioManager) appContext.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		int ringerMode = audioManager.getRingerMode();
		if (ringerMode != AudioManager.RINGER_MODE_SILENT)
			if (ringerMode != AudioManager.RINGER_MODE_VIBRATE) {
				if (savedVolume != -1) {
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
							savedVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
					savedVolume = -1;
				}
			}
		}
	};
	int savedVolume = -1;

	public AlarmSoundPlayer(Context appContext) {
		this.appContext = appContext;
		this.player = new MediaPlayer();
	}

    public void playAlarm(int desiredVolume, String audioFilePath) {
		if (audioFilePath == null)
			return;
		Uri uri = Uri.parse(audioFilePath);

		if (player == null)
			player = new MediaPlayer();
		// reset returns a reused player to its idle state so a new data source can be set.
		player.reset();
		player.setOnCompletionListener(completionListener);

		AudioManager audioManager = (AudioManager) appContext.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		if (savedVolume == -1) {
			savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		}
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
				desiredVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
		try {
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.setDataSource(appContext, uri);
			player.setVolume(desiredVolume, desiredVolume);
			player.prepare();
			player.start();
		} catch (Exception e) {
			// Playback failed, so the saved level is restored at once instead of on completion.
			if (savedVolume != -1) {
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
						savedVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
				savedVolume = -1;
			}
		}
	}

}
