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

	public static void postNotification(Context c2,
			String NC_CH_ID, String NC_TTL, String noticeName,
			int notificationID, int R1cv) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel chan = new NotificationChannel(NC_CH_ID,
					NC_TTL, NotificationManager.IMPORTANCE_HIGH);
			chan.setShowBadge(false);
			chan.setSound(null,
					new AudioAttributes.Builder()
							.setUsage(AudioAttributes.USAGE_NOTIFICATION)
							.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
							.build()
			);

			NotificationManagerCompat nfy = NotificationManagerCompat.from(c2);
			nfy.createNotificationChannel(chan);
		}
		NotificationManagerCompat notificationmanager = NotificationManagerCompat
				.from(c2);

		Intent openAct = new Intent(c2, MainActivity.class);
		openAct.putExtra("tt", "cxxxx");
		openAct.putExtra("bd", new String(noticeName));

		Intent mmd = new Intent(c2, RTCAlarmRcv4Beep.class);
		mmd.setAction("BE");

		PendingIntent deletePendingIntent = PendingIntent
				.getBroadcast(c2.getApplicationContext(), 0, mmd,
						PendingIntent.FLAG_IMMUTABLE);

		PendingIntent distro = PendingIntent.getActivity(c2, notificationID, openAct,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		NotificationCompat.Builder note = new NotificationCompat.Builder(c2, NC_CH_ID);

		int icoRes;
		switch(R1cv) {
		default: case 0:
			icoRes = R.drawable.task_noty_ico;
			break;
		case 1:
			icoRes = R.drawable.vol_noty_ico;
			break;
		}

		note.setSmallIcon(icoRes)
				.setLargeIcon(BitmapFactory.decodeResource(c2.getResources(),
						R.drawable.app_ico))
				.setContentTitle(noticeName)
				.setPriority(1)
				.setFullScreenIntent(null, true)
				.setContentIntent(distro).setDeleteIntent(deletePendingIntent)
				.setSound(null, AudioManager.STREAM_NOTIFICATION)
				.setAutoCancel(true);

		notificationmanager.notify(notificationID, note.build());
	}


	public static void postNotificationWithTime(Context ctx, String NC_CH_ID, String NC_TTL, int notificationID, String CONTENT, int iconRes) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel chan = new NotificationChannel(NC_CH_ID,
					NC_TTL, NotificationManager.IMPORTANCE_HIGH);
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
		openAct.putExtra("bd", CONTENT);

		{
			Calendar c = Calendar.getInstance();
			PendingIntent pi = PendingIntent
					.getActivity(ctx, c.get(Calendar.MINUTE)*100+c.get(Calendar.SECOND), openAct,
							PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

			Intent mmd = new Intent(ctx, RTCAlarmRcv4Beep.class);
			mmd.setAction("BE");

			PendingIntent deletePendingIntent = PendingIntent
					.getBroadcast(ctx.getApplicationContext(), 0, mmd,
							PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

			NotificationCompat.Builder note = new NotificationCompat.Builder(ctx, NC_CH_ID)
				.setSmallIcon(iconRes)
				.setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(), R.drawable.app_ico))
				.setContentTitle(CONTENT)
				.setPriority(1)
				.setFullScreenIntent(null, true)
				.setContentIntent(pi).setDeleteIntent(deletePendingIntent)
				.setSound(null, AudioManager.STREAM_NOTIFICATION).setOngoing(true).setAutoCancel(true);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				note.setChannelId(NC_CH_ID);
			notificationmanager.notify(notificationID, note.build());
		}

	}
}
