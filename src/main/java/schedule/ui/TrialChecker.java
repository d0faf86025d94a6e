/*
 * Decides whether two named trials are still running and formats when a trial ends. Each trial's
 * start is a millisecond timestamp kept in the app's private SharedPreferences file named after
 * the package, under one of the two keys. Every check adds the same fixed offset to that value
 * before comparing it with the current time. formatExpiry and isExpired take the value from the
 * caller and add the offset only for the two trial keys.
 */
package schedule.ui;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TrialChecker {
    private static String adbTrialKey = "adb.180";
    private static String ntbcpTrialKey = "ntbcp.180";

    public static String getAdbTrialKey() {
        return adbTrialKey;
    }

    public static String getNtbcpTrialKey() {
        return ntbcpTrialKey;
    }

    //Formatuoja trial info apie tai kada baigiasi
    public static String formatExpiry(Context context, String key, long expiry) {
        if (key == null) {
            return "";
        } else if (key.equals(TrialChecker.getNtbcpTrialKey()) || key.equals(TrialChecker.getAdbTrialKey())) {
            // Only the two trial keys get the offset; any other key uses expiry as given. A time
            // that has already passed yields an empty string.
            expiry = expiry + (long) 15811200000L;
        }
        if (expiry < System.currentTimeMillis())
            return "";

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(expiry);
        return TimeFormatUtil.formatDateTime(context, c);
    }


    //Tikrina ar jau baigesi trialas ar dar ne
    public static boolean isAdbTrialValid(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        long expiry = 0;
        // A missing key reads as 0. expiry stays 0 unless the stored value plus the offset is
        // positive, and 0 always lies before the current time, so the check then fails.
        if (expiry < prefs.getLong(adbTrialKey, 0) + (long) 15811200000L)
            expiry = prefs.getLong(adbTrialKey, 0) + (long) 15811200000L;
        return expiry >= System.currentTimeMillis();
    }

    //Tikrina ar jau baigesi trialas ar dar ne
    public static boolean isNtbcpTrialValid(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        long expiry = 0;
        if (expiry < prefs.getLong(ntbcpTrialKey, 0) + (long) 15811200000L)
            expiry = prefs.getLong(ntbcpTrialKey, 0) + (long) 15811200000L;
        return expiry >= System.currentTimeMillis();
    }

    public boolean isExpired(String key, long expiry) {
        // A null or empty key counts as expired; other unknown keys are compared without the
        // offset.
        if (key == null || key.isEmpty())
            return true;
        else if (key.equals(TrialChecker.getNtbcpTrialKey()) || key.equals(TrialChecker.getAdbTrialKey())) {
            expiry = expiry + (long) 15811200000L;
        }

        return expiry < System.currentTimeMillis();
    }

    /**
     * Returns a new list on each call, holding the adb key followed by the ntbcp key.
     */
    public List<String> getTrialKeys(){
        List<String> trialKeys = new ArrayList<>();
        trialKeys.add(getAdbTrialKey());
        trialKeys.add(getNtbcpTrialKey());
        return trialKeys;
    }
}
