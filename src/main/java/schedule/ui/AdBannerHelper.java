package schedule.ui;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.widget.LinearLayout;

import com.google.android.gms.ads.MobileAds;

import z1.b_2;
import z1.c_2;

public class AdBannerHelper {

    private t1.g_2 getAdSize(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Converts the width to dp; for 1080 px at density 3 this gives 360.
        int adWidth = (int) (widthPixels / density);

        // Get the ad size for the screen width in dp
        return t1.g_2.a(activity, adWidth);
    }

    private void loadBanner(final Activity activity, final t1.i_2 adLayout1, Boolean allowPersonalize) {

        AdRequestBuilder adb = new AdRequestBuilder();

        adLayout1.setAdSize(getAdSize(activity));
        // A null flag builds the default request; otherwise the flag decides personalization.
        adLayout1.b(allowPersonalize == null ? adb.buildDefaultRequest(activity) : adb.buildRequest(activity, allowPersonalize));
    }

    public void showBanner(Activity activity, final LinearLayout linearLayoutMain) {

        // Initialization starts without waiting; the banner load below does not depend on the
        // callback.
        MobileAds.a(activity, new c_2() {
            @Override
            public void a(final b_2 initializationStatus) {
                // Initialization complete
            }
        });
        // Existing children are removed so repeated calls keep only one banner.
        linearLayoutMain.removeAllViews();

        t1.i_2 adLayout1 = new t1.i_2(activity);
        linearLayoutMain.addView(adLayout1);
        adLayout1.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        loadBanner(activity, adLayout1, null);

    }

    public void showNonPersonalizedBanner(Activity activity, final LinearLayout linearLayoutMain) {

        MobileAds.a(activity, new c_2() {
            @Override
            public void a(final b_2 initializationStatus) {
                // Initialization complete
            }
        });
        linearLayoutMain.removeAllViews();

        t1.i_2 adLayout1 = new t1.i_2(activity);
        linearLayoutMain.addView(adLayout1);
        adLayout1.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        // Passes true, unlike showBanner which passes null for the default request.
        loadBanner(activity, adLayout1, true);
    }
}
