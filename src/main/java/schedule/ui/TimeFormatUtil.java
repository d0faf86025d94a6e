package schedule.ui;

import android.content.Context;
import android.provider.Settings;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Locale;

/**
 * Time formatting helpers that respect the user 12/24h preference.
 */
public class TimeFormatUtil {

    // Map to internal 0-based week index (Sunday == 0)
    public static int toWeekIndex(int dayOfWeek) {
        // Maps Calendar.SUNDAY..SATURDAY to 0..6; any other input gives -1, which never equals a
        // valid week index.
        switch (dayOfWeek) {
            case Calendar.SUNDAY:
                return 0;
            case Calendar.MONDAY:
                return 1;
            case Calendar.TUESDAY:
                return 2;
            case Calendar.WEDNESDAY:
                return 3;
            case Calendar.THURSDAY:
                return 4;
            case Calendar.FRIDAY:
                return 5;
            case Calendar.SATURDAY:
                return 6;
            default:
                return -1;
        }
    }

    /**
     * Date formatted as day, abbreviated month and year.
     */
    public static String formatDate(Context context, Calendar cal) {
        // The context is not used, so the 12/24h preference has no effect here; %te gives the day
        // without a leading zero.
        return String.format(Locale.getDefault(), "%te %tb %tY", cal, cal, cal);
    }

    /**
     * Date formatted as day, abbreviated month and year, followed by two spaces
     * and the time of day as produced by {@link #formatHourMinute}.
     */
    public static String formatDateTime(Context context, Calendar cal) {
        StringBuilder sb = new StringBuilder();
        // All three branches append the same date text, so the AM/PM check changes nothing; only
        // the time part below depends on the preference.
        if (is24HourFormat(context))
            sb.append(String.format(Locale.getDefault(), "%te %tb %tY  ", cal, cal, cal));
        else if (cal.get(Calendar.AM_PM) == 0)
            sb.append(String.format(Locale.getDefault(), "%te %tb %tY  ", cal, cal, cal));
        else
            sb.append(String.format(Locale.getDefault(), "%te %tb %tY  ", cal, cal, cal));
        // Two spaces separate the date from the time, and the time follows the same 12/24h rules
        // as formatHourMinute.
        sb.append(formatHourMinute(context, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE)));
        return sb.toString();
    }

    /**
     * Time-of-day only respecting user preference.
     * For raw (hour, minute) values, use {@link #formatHourMinute} instead.
     */
    public static String formatCalendarTime(Context context, Calendar cal) {
        return formatHourMinute(context, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
    }

    public static String formatMonthAbbrev(Calendar cal) {
        // The month abbreviation is locale dependent; only its first character is uppercased, and
        // a one-character result is returned unchanged.
        String month = (String) DateFormat.format("MMM", cal);
        return month.length() > 1 ? month.substring(0, 1).toUpperCase(Locale.getDefault()) + month.substring(1) : month;
    }

    /**
     * Epoch millis of the first day, starting from today, whose week index
     * equals weekCode, at the hour and minute given by timeCode.
     */
    public static long nextOccurrenceMillis(int timeCode, int weekCode) {
        // timeCode is "hhmm", so 1305 splits into hour 13 and minute 5.
        int[] hm = splitTimeCode(timeCode);
        Calendar c = Calendar.getInstance();
        // Milliseconds are never cleared, so the result keeps the millisecond part of the current
        // time.
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.HOUR_OF_DAY, hm[0]);
        c.set(Calendar.MINUTE, hm[1]);
        // Starts from today even when that time has already passed, so a match today can lie in
        // the past. A weekCode outside 0..6 never matches and the loop never ends.
        while (toWeekIndex(c.get(Calendar.DAY_OF_WEEK)) != weekCode) {
            c.add(Calendar.DAY_OF_WEEK, 1);
        }
        c.set(Calendar.SECOND, 0);
        return c.getTimeInMillis();
    }

    // --- (hour, minute) <-> "hhmm" code ---

    public static int toTimeCode(int hour, int minute) {
        // Encodes as hhmm, for example 8:05 gives 805 and 23:59 gives 2359; this only round-trips
        // when minute is between 0 and 99.
        return hour * 100 + minute;
    }

    public static int[] splitTimeCode(int timeCode) {
        // Inverse of toTimeCode: 805 gives {8, 5}.
        return new int[]{timeCode / 100, timeCode % 100};
    }

    /**
     * Format an "hhmm" code honoring the user 12/24h preference.
     * Example 12h: "12:57 p"; 12h AM: "8:05  "; 24h: "12:57" / "9:05".
     */
    public static String formatTimeCode(Context context, int timeCode) {
        // Same split as splitTimeCode, done inline.
        return formatHourMinute(context, timeCode / 100, timeCode % 100);
    }

    public static boolean is24HourFormat(Context context) {
        try {
            // Reads the system 12/24h setting. Any stored value other than 12 counts as 24-hour.
            int h = Settings.System.getInt(context.getContentResolver(), Settings.System.TIME_12_24);
            return h != 12;
        } catch (Settings.SettingNotFoundException ignored) {
            return true; // no setting: 24-hour format
        }
    }

    /**
     * Formats raw hour/minute:
     * 24h: h:mm (no leading-zero hour)
     * 12h: h:mm followed by 2 spaces when AM, " p" when PM
     */
    public static String formatHourMinute(Context context, int hour, int minute) {
        // The 24-hour branch keeps the hour unpadded and pads only the minute, so 9:05 stays
        // "9:05".
        if (is24HourFormat(context)) {
            if (minute < 10) return hour + ":0" + minute;
            return hour + ":" + minute;
        }
        Calendar cal = Calendar.getInstance(Locale.getDefault());
        // Only hour and minute are set on the current calendar; AM_PM and HOUR are then recomputed
        // from HOUR_OF_DAY.
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);

        String hString = String.valueOf(hour);
        // Calendar.HOUR gives 0 for noon and midnight, so both are special-cased to print 12
        // instead of 0.
        if (hour % 12 != 0) hString = String.valueOf(cal.get(Calendar.HOUR)) + ":";
        else hString = "12:";
        if (minute < 10) hString += "0";
        hString += minute;
        // AM gets two trailing spaces so its width matches the PM suffix " p"; noon counts as PM.
        if (cal.get(Calendar.AM_PM) == 0) return hString + "  ";
        else return hString + " p";
    }
}
