package util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.TextView;

/**
 * The settings' app info row: the installed version, and the app's page in the Play Store.
 */
public class AppInfoHelper {

    /** Shows "versionName (versionCode)" of this app. */
    public void showVersion(Context context, TextView versionTv) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // For example "1.4 (27)": versionName, then versionCode in parentheses.
            versionTv.setText(info.versionName + " (" + info.versionCode + ")");
        } catch (PackageManager.NameNotFoundException e) {
            // On lookup failure the row is blanked instead of keeping older text.
            versionTv.setText("");
        }
    }

    /**
     * Opens the store page of packageName (empty: this app) in the Play Store app; with webOnly,
     * or when no store app is installed, in the browser.
     */
    public void openStore(Activity activity, String packageName, boolean webOnly) {
        // A null or empty packageName means this app.
        String pkg = (packageName == null || packageName.isEmpty()) ? activity.getPackageName() : packageName;
        if (!webOnly) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
                return;
            } catch (ActivityNotFoundException e) {
                // no store app: the web page below
            }
        }
        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)));
    }
}
