/*
 * Posts high-priority notifications with no sound. Tapping one opens the main activity with the
 * title, and dismissing one sends the stop broadcast to the beep receiver. On Android 8.0 and
 * later each call first registers a silent channel. postNotification takes its id from the caller
 * and picks the icon from the alarm type. postNotificationWithTime takes a caller's icon, marks
 * the notice ongoing and derives the tap intent's request code from the clock.
 */
package app.alarm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import gmin.app.weekplan.schoolplan.lt.MainActivity;
import gmin.app.weekplan.schoolplan.lt.R;
import gmin.app.weekplan.schoolplan.lt.rmd.RTCAlarmRcv4Beep;

import java.util.Calendar;

public class NotificationHelper {

	public static void postNotification(Context context,
			String channelId, String channelName, String noticeName,
			int notificationID, int alarmType) {
		// Channels exist only from Android 8.0, and creating one whose id already exists does not
		// add a second channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel chan = new NotificationChannel(channelId,
					channelName, NotificationManager.IMPORTANCE_HIGH);
			chan.setShowBadge(false);
			// A null sound makes the channel silent; the usage attributes describe it as
			// notification audio.
			chan.setSound(null,
					new AudioAttributes.Builder()
							.setUsage(AudioAttributes.USAGE_NOTIFICATION)
							.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
							.build()
			);

			NotificationManagerCompat nfy = NotificationManagerCompat.from(context);
			nfy.createNotificationChannel(chan);
		}
		NotificationManagerCompat notificationmanager = NotificationManagerCompat
				.from(context);

		Intent openAct = new Intent(context, MainActivity.class);
		openAct.putExtra("tt", "cxxxx");
		openAct.putExtra("bd", new String(noticeName));

		Intent stopIntent = new Intent(context, RTCAlarmRcv4Beep.class);
		stopIntent.setAction("BE");

		// Every notification shares request code 0 and the same action, so all of them carry one
		// identical delete broadcast.
		PendingIntent deletePendingIntent = PendingIntent
				.getBroadcast(context.getApplicationContext(), 0, stopIntent,
						PendingIntent.FLAG_IMMUTABLE);

		// Using the notification id as request code keeps each notification's tap extras separate,
		// since the intents differ only in extras.
		PendingIntent contentIntent = PendingIntent.getActivity(context, notificationID, openAct,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		NotificationCompat.Builder note = new NotificationCompat.Builder(context, channelId);

		int icoRes;
		// default sits with case 0, so every type except 1 gets the task icon, type 2 included.
		switch(alarmType) {
		default: case 0:
			icoRes = R.drawable.task_noty_ico;
			break;
		case 1:
			icoRes = R.drawable.vol_noty_ico;
			break;
		}

		note.setSmallIcon(icoRes)
				.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
						R.drawable.app_ico))
				.setContentTitle(noticeName)
				.setPriority(NotificationCompat.PRIORITY_HIGH)
				.setFullScreenIntent(null, true)
				.setContentIntent(contentIntent).setDeleteIntent(deletePendingIntent)
				.setSound(null, AudioManager.STREAM_NOTIFICATION)
				.setAutoCancel(true);

		// Posting again with an id already shown replaces that notification.
		notificationmanager.notify(notificationID, note.build());
	}


	public static void postNotificationWithTime(Context ctx, String channelId, String channelName, int notificationID, String content, int iconRes) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel chan = new NotificationChannel(channelId,
					channelName, NotificationManager.IMPORTANCE_HIGH);
			chan.setShowBadge(false);
			chan.setSound(null,
					new AudioAttributes.Builder()
							.setUsage(AudioAttributes.USAGE_NOTIFICATION)
							.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
							.build()
			);

			NotificationManagerCompat nfy = NotificationManagerCompat.from(ctx);
			nfy.createNotificationChannel(chan);
		}
		NotificationManagerCompat notificationmanager = NotificationManagerCompat
				.from(ctx);

		Intent openAct = new Intent(ctx, MainActivity.class);
		openAct.putExtra("tt", "cxxxx");
		openAct.putExtra("bd", content);

		{
			Calendar c = Calendar.getInstance();
			// The request code is minute*100+second, so 14:07:32 gives 732, within 0 to 5959. Two
			// calls in the same second share a code, and the later one rewrites the earlier tap
			// extras.
			PendingIntent pi = PendingIntent
					.getActivity(ctx, c.get(Calendar.MINUTE)*100+c.get(Calendar.SECOND), openAct,
							PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

			Intent stopIntent = new Intent(ctx, RTCAlarmRcv4Beep.class);
			stopIntent.setAction("BE");

			PendingIntent deletePendingIntent = PendingIntent
					.getBroadcast(ctx.getApplicationContext(), 0, stopIntent,
							PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

			NotificationCompat.Builder note = new NotificationCompat.Builder(ctx, channelId)
				.setSmallIcon(iconRes)
				.setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(), R.drawable.app_ico))
				.setContentTitle(content)
				.setPriority(NotificationCompat.PRIORITY_HIGH)
				.setFullScreenIntent(null, true)
				.setContentIntent(pi).setDeleteIntent(deletePendingIntent)
				.setSound(null, AudioManager.STREAM_NOTIFICATION).setOngoing(true).setAutoCancel(true);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				note.setChannelId(channelId);
			notificationmanager.notify(notificationID, note.build());
		}

	}
}
