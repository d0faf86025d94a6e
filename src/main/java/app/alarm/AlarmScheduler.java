/*
 * Fires and re-arms the app's timed alerts. These are the schedule alarms for the current weekday
 * and the to-do reminders, all read through the DAO classes. checkDueAlarms finds entries whose
 * time has passed since they last fired and stamps them. It posts their notifications, starts the
 * alarm tone at most once per pass, hands the last due audio-volume entry to a foreground service,
 * then calls rescheduleAlarms. rescheduleAlarms cancels the request codes it saved last time and
 * arms up to ten upcoming entries in time order. It then saves their codes and sets a reset just
 * after next midnight.
 */
package app.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.core.app.AlarmManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import gmin.app.weekplan.schoolplan.lt.R;
import gmin.app.weekplan.schoolplan.lt.rmd.AlarmAudioService;
import gmin.app.weekplan.schoolplan.lt.rmd.BgWorkerAudio;
import gmin.app.weekplan.schoolplan.lt.rmd.BootCompleteReceiver;
import gmin.app.weekplan.schoolplan.lt.rmd.RTCAlarmRcv4HpAv;
import gmin.app.weekplan.schoolplan.lt.rmd.RTCAlarmRcv4ToDo;
import gmin.app.weekplan.schoolplan.lt.rmd.ServiceAVtask;

import schedule.ui.DatabaseInitializer;
import schedule.ui.DbHelper;
import schedule.ui.ScheduleEntry;
import schedule.ui.ScheduleDao;
import schedule.ui.TimeFormatUtil;
import schedule.ui.TodoDao;
import schedule.ui.SyncTimestamps;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;


public class AlarmScheduler {

	/**
	 * One pending alarm. It holds its database row, its profile (-1 for to-do reminders), its
	 * epoch-millisecond trigger time and its type: 0 is a plain schedule alarm, 1 an audio-volume
	 * schedule alarm and 2 a to-do reminder.
	 */
	class AlarmEntry implements Comparable<AlarmEntry> {
		long rowId;
		long profileId;
		long triggerTime;
		int alarmType;

		public AlarmEntry(long rowId, long profileId, long triggerTime,
				int rtcAlarmType) {
			this.rowId = rowId;
			this.profileId = profileId;
			this.triggerTime = triggerTime;
			this.alarmType = rtcAlarmType;
		}

		/**
		 * Orders by trigger time alone, so entries at the same time compare equal whatever their
		 * row or type. Explicit comparisons avoid casting a long difference to int.
		 */
		@Override
		public int compareTo(AlarmEntry rhs) {
			if (triggerTime < rhs.triggerTime)
				return -1;
			else if (triggerTime > rhs.triggerTime)
				return 1;
			else
				return 0;
		}

		public long getRowId() {
			return rowId;
		}

		public long getProfileId() {
			return profileId;
		}

		public long getTriggerTime() {
			return triggerTime;
		}

		public int getAlarmType() {
			return alarmType;
		}

		@Override
		public String toString() {
			return "rmd_ts: " + triggerTime + " rtcAlarmType: " + alarmType
					+ "  dbID: " + rowId;
		}
	}

	/**
	 * Used as the sort comparator in rescheduleAlarms, giving ascending trigger time.
	 */
	private static int compareAlarms(AlarmScheduler.AlarmEntry obj1,
			AlarmScheduler.AlarmEntry obj2) {
		return obj1.compareTo(obj2);
	}

	/**
	 * Rebuilds every PendingIntent that rescheduleAlarms may have armed and cancels it.
	 * AlarmManager matches action, data, component and request code but not extras. The stored
	 * codes do not record which receiver each one used, so both receiver variants are cancelled
	 * for every code. Exceptions from cancel are swallowed, so one failure does not stop the rest.
	 */
	private void cancelAlarms(Context context) {
		AlarmManager ax = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// the request codes rescheduleAlarms stored for the alarms it set last
		for (String code : context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
				.getStringSet("alarmCodes", new HashSet<String>())) {
			int requestCode = Integer.parseInt(code);
			Intent intent = new Intent(context, RTCAlarmRcv4HpAv.class);
			intent.setAction("HAAT");
			intent.setData(Uri.parse("myalarms://" + requestCode));
			PendingIntent sender = PendingIntent.getBroadcast(context, requestCode, intent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			if (sender != null) {
				try {
					ax.cancel(sender);
				} catch (Exception e) {
				}
			}

			intent = new Intent(context, RTCAlarmRcv4ToDo.class);
			intent.setAction("TDAT");
			intent.setData(Uri.parse("myalarms://" + requestCode));
			sender = PendingIntent.getBroadcast(context, requestCode, intent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			if (sender != null) {
				try {
					ax.cancel(sender);
				} catch (Exception e) {
				}
			}
		}

		Intent intent = new Intent(context, BootCompleteReceiver.class);
		intent.setAction("jksje553k022043992gdfd");
		intent.setData(Uri.parse("myalarms://1"));
		PendingIntent sender = PendingIntent.getBroadcast(context, 1, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		if (sender != null) {
			try {
				ax.cancel(sender);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Types 0 and 1 go to the same receiver with the schedule row and profile ids, and type 2 goes
	 * to the to-do receiver with the row id. The data URI keeps intents with different codes
	 * distinct. FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
	 * code.
	 */
	private void scheduleAlarm(Context context, AlarmEntry alarm,
			int requestCode) {

		AlarmManager alm = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		Intent intent = null;
		switch (alarm.getAlarmType()) {
		case 0:
		case 1:
			intent = new Intent(context, RTCAlarmRcv4HpAv.class);
			intent.setAction("HAAT");
			intent.putExtra("sid", alarm.getRowId());
			intent.putExtra("pid", alarm.getProfileId());
			break;
		case 2:
			intent = new Intent(context, RTCAlarmRcv4ToDo.class);
			intent.setAction("TDAT");
			intent.putExtra("tid", alarm.getRowId());
			break;
		default:
			break;
		}
		intent.setData(Uri.parse("myalarms://" + requestCode));
		intent.putExtra("at", alarm.getAlarmType());

		PendingIntent sender = PendingIntent.getBroadcast(context, requestCode,
				intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		// Exact RTC_WAKEUP delivery that is allowed while idle, so the alarm wakes the device at
		// the stored wall-clock time even in Doze.
		AlarmManagerCompat.setExactAndAllowWhileIdle(alm, AlarmManager.RTC_WAKEUP, alarm.getTriggerTime(), sender);
	}

	/**
	 * Arms an inexact, idle-allowed wake-up to the boot receiver at 00:00:12 local time on the
	 * next day. For example, a call at 15:40 on the 3rd fires at 00:00:12 on the 4th. Calendar.add
	 * rolls over month and year ends.
	 */
	private void scheduleDailyReset(Context context, int requestCode) {
		AlarmManager alm = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		Intent intent = new Intent(context, BootCompleteReceiver.class);
		intent.setAction("jksje553k022043992gdfd");
		intent.setData(Uri.parse("myalarms://" + requestCode));
		PendingIntent sender = PendingIntent.getBroadcast(context, requestCode,
				intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.MILLISECOND, 0);
		cal.set(Calendar.SECOND, 12);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.add(Calendar.DAY_OF_YEAR, 1);
		long alarm_trigger_time = cal.getTimeInMillis();

		AlarmManagerCompat.setAndAllowWhileIdle(alm, AlarmManager.RTC_WAKEUP, alarm_trigger_time, sender);
	}

	/**
	 * Fires everything due since its last firing and then re-arms. Database triggers are switched
	 * off for the whole pass and switched back on before rescheduling.
	 */
	public void checkDueAlarms(Context context) {

		Calendar cal = Calendar.getInstance();
		int day_of_week = cal.get(Calendar.DAY_OF_WEEK);
		DbHelper dbh = new DbHelper(context);
		ContentValues cv = new ContentValues();
		SyncTimestamps.setTriggersEnabled(context, dbh, 0);

		// run state "1" (bit 0) enables both reminder and audio-volume alarms
		int runState = Integer
				.parseInt(DatabaseInitializer.getConfigValue(context, dbh,
						context.getString(R.string.appCfg_appRunState)));

		int notificationN = 0;
		int tonesStarted = 0;
		long found_alarm_SID = -1;
		long found_alarm_profile_id = -1;
		ArrayList<ScheduleEntry> cur = ScheduleDao.queryAlarmsByDay(day_of_week,
				context, dbh);
		for (ScheduleEntry idv : cur) {
			final long profileId = idv.getValues().getAsLong(
					context.getString(R.string.tc_sch_profile_id));
			final int[] arr = TimeFormatUtil.splitTimeCode(
					idv.getValues().getAsInteger(
							context.getString(R.string.tc_sch_rtcalarm_hrmin)));
			// Keeps today's date in cal and overwrites only the clock fields, turning the stored
			// hour and minute into today's epoch time.
			cal.set(Calendar.MILLISECOND, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.HOUR_OF_DAY, arr[0]);
			cal.set(Calendar.MINUTE, arr[1]);
			final long triggerTime = cal.getTimeInMillis();
			final long last_fired_ts = idv.getValues().getAsLong(
					context.getString(R.string.tc_sch_rtcalarm_lastfired_ts));

			// Due means the time has passed and the alarm has not fired since. For example, an
			// alarm at 07:30 that last fired yesterday at 07:30:05 fires on a pass at 07:31 today.
			// Its new stamp then blocks it for the rest of the day.
			if (triggerTime <= System.currentTimeMillis() && triggerTime > last_fired_ts) {

				if (idv.getValues().getAsInteger(
						context.getString(R.string.tc_sch_is4audiovol)) == 0) {
					if ((runState & 1) > 0) {
						// Only the last-fired timestamp changes; is4audiovol is written back with
						// its current value.
						cv.clear();
						cv.put(context
								.getString(R.string.tc_sch_is4audiovol),
								idv.getValues().getAsInteger(
										context.getString(R.string.tc_sch_is4audiovol)));
						cv.put(context
								.getString(R.string.tc_sch_rtcalarm_lastfired_ts),
								System.currentTimeMillis());
						ScheduleDao.update(idv.getId(), cv, context, dbh);

						int alarmType = 0;

						{
							postReminder(context, dbh, idv.getId(), alarmType,
									notificationN++);

							// Starts the tone once per pass, however many reminders fire together.
							if (tonesStarted == 0) {
								++tonesStarted;
								toggleAlarmTone(context, false);
							}
						}
					}
				}
				else {
					if ((runState & 1) > 0) {
						cv.clear();
						cv.put(context
								.getString(R.string.tc_sch_is4audiovol),
								idv.getValues().getAsInteger(
										context.getString(R.string.tc_sch_is4audiovol)));

						cv.put(context
								.getString(R.string.tc_sch_rtcalarm_lastfired_ts),
								System.currentTimeMillis());

						ScheduleDao.update(idv.getId(), cv, context, dbh);

						// Only the last due audio-volume entry in query order is kept. Earlier
						// ones are stamped but not passed to the service.
						found_alarm_SID = idv.getId();
						found_alarm_profile_id = profileId;
					}
				}
			}
		}

		// Starts the volume service as a foreground service with type 1 and the chosen schedule
		// and profile ids.
		if (found_alarm_SID != -1) {
			Intent volumeIntent = new Intent(context, ServiceAVtask.class);
			volumeIntent.putExtra("sid", found_alarm_SID);
			volumeIntent.putExtra("pid", found_alarm_profile_id);
			volumeIntent.putExtra("at", 1);

			ContextCompat.startForegroundService(context, volumeIntent);
		}

		ArrayList<ScheduleEntry> reminders = TodoDao.queryReminders(context, dbh, 0);
		for (ScheduleEntry idv : reminders) {
			{
				// Reminders need bit 0 of the run state. When it is clear the loop ends before any
				// reminder is stamped.
				if ((runState & 1) == 0)
					break;
			}
			final long rmd_ts = idv.getValues()
					.getAsLong(context.getString(R.string.tc_td_rmd_ts));
			final long last_fired_ts = idv.getValues().getAsLong(
					context.getString(R.string.tc_td_rmd_lastfired_ts));

			if (rmd_ts <= System.currentTimeMillis() && rmd_ts > last_fired_ts) {
				cv.clear();
				cv.put(context.getString(R.string.tc_td_rmd_lastfired_ts), System.currentTimeMillis());
				TodoDao.updateById(idv.getId(), cv, context, dbh);

				{
					long db_RowId = idv.getId();
					int alarmType = 2;
					{
						// notificationN keeps counting across both loops, so every notice in one
						// pass gets its own notification id.
						postReminder(context, dbh, db_RowId, alarmType, notificationN++);

						if (tonesStarted == 0) {
							++tonesStarted;
							toggleAlarmTone(context, false);
						}
					}
				}
			}
		}

		// Triggers are restored and this helper closed before rescheduleAlarms opens its own.
		SyncTimestamps.setTriggersEnabled(context, dbh, 1);
		dbh.close();

		rescheduleAlarms(context);
	}


	/**
	 * Rebuilds the whole set of pending alarms from the database. Every alarm set on an earlier
	 * call is cancelled first, because the request codes depend on trigger times.
	 */
	public void rescheduleAlarms(Context context) {
		Calendar cal = Calendar.getInstance();
		int day_of_week = cal.get(Calendar.DAY_OF_WEEK);
		final int MAX_COUNT_OF_ALARMS = 10;
		DbHelper dbh = new DbHelper(context);

		SyncTimestamps.setTriggersEnabled(context, dbh, 0);
		final long PRE_M_SEC = 25 * 1000;
		final ArrayList<AlarmEntry> alarms = new ArrayList<>();
		SharedPreferences sp = context.getSharedPreferences(
				context.getPackageName(), Context.MODE_PRIVATE);

		cancelAlarms(context);

		int runState = Integer
				.parseInt(DatabaseInitializer.getConfigValue(context, dbh,
						context.getString(R.string.appCfg_appRunState)));
		int alarmType = -1;

		ArrayList<ScheduleEntry> cur = ScheduleDao.queryAlarmsByDay(day_of_week,
				context, dbh);
		for (ScheduleEntry idv : cur) {

			final long profileId = idv.getValues().getAsLong(
				context.getString(R.string.tc_sch_profile_id));
			final int[] arr = TimeFormatUtil.splitTimeCode(
				idv.getValues().getAsInteger(
					context.getString(R.string.tc_sch_rtcalarm_hrmin)));
			cal.set(Calendar.MILLISECOND, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.HOUR_OF_DAY, arr[0]);
			cal.set(Calendar.MINUTE, arr[1]);
			final long alarm_trigger_time = cal.getTimeInMillis();

			// Skips anything already past or less than 25 s away. For example, at 08:00:40 an
			// alarm at 08:01:00 is 20000 ms away, which is under 25000, so it is not armed.
			if ((alarm_trigger_time - System.currentTimeMillis()) < PRE_M_SEC)
				continue;

			// Both kinds need bit 0 of the run state; is4audiovol only chooses type 0 or 1.
			if (idv.getValues().getAsInteger(
					context.getString(R.string.tc_sch_is4audiovol)) == 0) {
				if (!((runState & 1) > 0))
					continue;
				else {
					alarmType = 0;
				}
			} else {
				if (!((runState & 1) > 0))
					continue;
				else {
					alarmType = 1;
				}
			}


			alarms.add(new AlarmEntry(idv.getId(), profileId,
					alarm_trigger_time, alarmType));

		}

		ArrayList<ScheduleEntry> reminders = TodoDao.queryReminders(context, dbh, 1);
		for (ScheduleEntry idv : reminders) {
			final long rmd_ts = idv.getValues().getAsLong(
					context.getString(R.string.tc_td_rmd_ts));
			if ((rmd_ts - System.currentTimeMillis()) < PRE_M_SEC)
				continue;
			// To-do reminders carry profile -1 and type 2.
			alarms.add(new AlarmEntry(idv.getId(), -1, rmd_ts, 2));
		}

		final int alarmCount = alarms.size();
		int requestCode = 0;
		HashSet<String> alarmCodes = new HashSet<>();
		// With no entries, nothing is armed and an empty code set is saved, so the next
		// cancelAlarms only cancels the reset.
		if (alarmCount > 0) {
			alarms.sort((a1, b1) -> compareAlarms(a1, b1));

			for (int ix = 0; ix < alarmCount; ix++) {
				AlarmEntry a = alarms.get(ix);
				// request code: minutes elapsed since a fixed base time
				requestCode = (int) ((a.getTriggerTime() - 1672531201000L) / 60_000 % Integer.MAX_VALUE);
				// Worked example: a trigger 5,400,000 ms after the base time gives code 90.
				scheduleAlarm(context, a,
						requestCode);
				alarmCodes.add(String.valueOf(requestCode));
				// Stops after the tenth armed alarm, when ix reaches 9; the list is sorted, so
				// these are the earliest ten.
				if (ix >= MAX_COUNT_OF_ALARMS - 1) {
					break;
				}
			}
		}

		// The reset is armed on every call, even when no other alarm was set.
		scheduleDailyReset(context, 1);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(context.getString(R.string.shPref_lastSetAlarmID), 1);
		// Saves the codes just armed so the next cancelAlarms can find them; commit writes them
		// synchronously.
		editor.putStringSet("alarmCodes", alarmCodes);
		editor.commit();

		SyncTimestamps.setTriggersEnabled(context, dbh, 1);

		dbh.close();

	}


	/**
	 * playing is the tone's current state: false starts it and true stops it. The "alen"
	 * preference is committed before the service is started or stopped.
	 */
	private void toggleAlarmTone(Context context, boolean playing) {
		{
			SharedPreferences sp = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

			SharedPreferences.Editor editor = sp.edit();

			Intent toneIntent = new Intent(context, AlarmAudioService.class);

			if (!playing) {
				AlarmAudioService.prepareStart(context);

				editor.putBoolean("alen", true);
				editor.commit();

				// If the service cannot be started directly, for example when Android refuses a
				// background start, the tone request is handed to a one-off WorkManager job
				// instead.
				try {
					context.startService(toneIntent);
				} catch (Exception ex) {
					Data.Builder inputData = new Data.Builder();
					inputData.putString("act", "BB");
					WorkRequest toneWork = new OneTimeWorkRequest.Builder(BgWorkerAudio.class)
							.setInputData(inputData.build())
							.build();
					WorkManager.getInstance(context).enqueue(toneWork);
				}

			}
			else {
				AlarmAudioService.prepareStop(context);

				editor.putBoolean("alen", false);
				editor.commit();

				context.stopService(toneIntent);
			}
		}
	}


	/**
	 * Loads the notice title from the schedule or to-do row and posts it under id notificationN. A
	 * to-do already marked done posts nothing.
	 */
	private void postReminder(Context context, DbHelper dbh, long db_RowId, int alarmType, int notificationN)
	{
		ContentValues cv = null;
		String noticeN = "";

		switch (alarmType) {
		case 1:
		case 0:
			cv = ScheduleDao.loadValues(db_RowId, context, dbh);
			noticeN = cv.getAsString(context.getString(R.string.tc_sch_name));
			break;

		case 2:
			cv = TodoDao.readValues(db_RowId, context, dbh);
			if (cv.getAsInteger(context.getString(R.string.tc_td_isdone)) == 1) {
				return;
			}
			noticeN = cv.getAsString(context.getString(R.string.tc_td_name));

			break;
		}

		String NC_TTL = context.getString(R.string.text_NCname_Notifications_stbar);
		String NC_CH_ID = context.getString(R.string.text_NC_ID_Notifications_stbar);

		NotificationHelper.postNotification(context, NC_CH_ID, NC_TTL, noticeN,
				notificationN, alarmType);
	}


}
