/*
 * Requests and checks runtime permissions for an activity in two groups. requestMissingPermissions
 * checks either the eight general permissions or the notification permission, and asks for the
 * whole group under request code 3892 or 3894. handlePermissionResult takes the platform's result
 * for those codes; when any entry was not granted, it shows a message and finishes the activity
 * four seconds later. Both arrays are filled once by the static initializer.
 */
package schedule.ui;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import gmin.app.weekplan.schoolplan.lt.R;

public class PermissionHelper {

    /**
     * Fixed at eight slots; the static block fills index 0 to 7 in the order of its switch.
     */
    static final String[] REQUIRED_PERMISSIONS = new String[8];
    static final String[] NOTIFICATION_PERMISSIONS = new String[1];

    static {
        // Simple loop-based assignment
        for (int i = 0; i < REQUIRED_PERMISSIONS.length; i++) {
            switch (i) {
                case 0:
                    REQUIRED_PERMISSIONS[i] = Manifest.permission.READ_EXTERNAL_STORAGE;
                    break;
                case 1:
                    REQUIRED_PERMISSIONS[i] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                    break;
                case 2:
                    REQUIRED_PERMISSIONS[i] = Manifest.permission.INTERNET;
                    break;
                case 3:
                    REQUIRED_PERMISSIONS[i] = Manifest.permission.ACCESS_NETWORK_STATE;
                    break;
                case 4:
                    REQUIRED_PERMISSIONS[i] = Manifest.permission.ACCESS_WIFI_STATE;
                    break;
                case 5:
                    REQUIRED_PERMISSIONS[i] = Manifest.permission.VIBRATE;
                    break;
                case 6:
                    REQUIRED_PERMISSIONS[i] = Manifest.permission.RECEIVE_BOOT_COMPLETED;
                    break;
                case 7:
                    REQUIRED_PERMISSIONS[i] = Manifest.permission.WAKE_LOCK;
                    break;
            }
        }

        NOTIFICATION_PERMISSIONS[0] = Manifest.permission.POST_NOTIFICATIONS;
    }

    /**
     * Check the result of a permission request. If any permission was denied,
     * display a message and schedule a delayed finish of the activity.
     *
     * @return 1 if a permission was denied, 0 otherwise
     */
    public static int handlePermissionResult(final Activity activity, Handler handler,
            int requestCode, String[] permissions, int[] grantResults) {

        boolean anyDenied = false;

        // Any other request code is ignored and gives 0.
        if (requestCode == 3892 || requestCode == 3894) {

            // grantResults is read with the indices of permissions, so it must be at least as
            // long. An empty result array counts as nothing denied and returns 0.
            int length = permissions.length;
            for (int i = 0; i < length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    anyDenied = true;
                }
            }

            if (anyDenied) {
                ThemeUtil.showTimedMessage(activity,
                        activity.getString(R.string.text_PermissionRequired));

                // The activity closes 4000 ms after the message, on the given handler's thread.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        activity.finish(); // Close the activity
                    }
                }, 4000L);
            }
        }

        return anyDenied ? 1 : 0;
    }

    /**
     * Request missing permissions from the user.
     *
     * @param activity         the calling activity
     * @param requestingHandler callback handler (unused currently)
     * @param action           6 for notification permissions, any other value for the regular permissions
     * @return true if a permission request was initiated
     */
    public static boolean requestMissingPermissions(Activity activity,
            Handler requestingHandler, int action) {

        boolean showRationale = false;
        boolean requestSent = false;
        String[] permissions;
        int requestCode;

        // Any action other than 6 takes the general group with code 3892; 6 takes the notification
        // group with code 3894.
        if (action != 6) {
            permissions = REQUIRED_PERMISSIONS;
            requestCode = 3892;

            int length = permissions.length;
            for (int i = 0; i < length; i++) {
                // On API 28 and above (SDK_INT greater than O_MR1), the two storage permissions
                // are left out of this check only. If anything else is missing, the request below
                // still carries the full array, storage entries included.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1
                        && (permissions[i].equals(Manifest.permission.READ_EXTERNAL_STORAGE)
                            || permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
                    continue; // skip storage permissions on API 28+
                }
                if (ContextCompat.checkSelfPermission(activity, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                    requestSent = true;
                    // showRationale is only set inside a missing-permission branch, so it never
                    // becomes true without requestSent.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i])) {
                        showRationale = true;
                    }
                }
            }
        } else {
            permissions = NOTIFICATION_PERMISSIONS;
            requestCode = 3894;

            int length = permissions.length;
            for (int i = 0; i < length; i++) {
                if (ContextCompat.checkSelfPermission(activity, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                    requestSent = true;
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i])) {
                        showRationale = true;
                    }
                }
            }
        }

        // As a result, the request goes out exactly when at least one checked permission is
        // missing. With all of them granted, nothing is shown and false is returned.
        if (showRationale || requestSent) {
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }

        return requestSent;
    }
}
