package power;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

/**
 * Battery-optimisation exemption check and request, and the partial wake locks that the alarm
 * services hold while they work.
 */
public class BatteryOptimiserCheck {

    /** True when the system does not apply battery optimisation to this app. */
    public boolean isExempt(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    /** Opens the system prompt that asks the user to exempt this app from battery optimisation. */
    @SuppressLint("BatteryLife")
    public void requestExemption(Context context) {
        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        // The request names the app to exempt through a "package:" Uri with this app's package
        // name.
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        context.startActivity(intent);
    }

    /**
     * Same answer as isExempt. This and the three methods below only forward under other names.
     */
    public boolean isOptimiserDisabled(Context context) {
        return isExempt(context);
    }

    public void requestDisable(Context context) {
        requestExemption(context);
    }

    public boolean isOptimisationOff(Context context) {
        return isExempt(context);
    }

    public void requestOptimisationOff(Context context) {
        requestExemption(context);
    }

    /** Acquires and returns a partial wake lock with the given tag. */
    public PowerManager.WakeLock acquireWakeLock(Context context, String tag) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off. Acquired without a
        // timeout, it stays held until releaseWakeLock.
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
        wl.acquire();
        return wl;
    }

    /** Releases a wake lock taken by acquireWakeLock, if it is still held. */
    public void releaseWakeLock(Context context, PowerManager.WakeLock wakeLock) {
        // Releasing a lock that is not held throws. The isHeld check makes a null lock or a second
        // release a no-op.
        if (wakeLock != null && wakeLock.isHeld())
            wakeLock.release();
    }
}
