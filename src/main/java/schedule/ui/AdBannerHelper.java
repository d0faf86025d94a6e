/*
 * Shows an anchored adaptive banner inside a given LinearLayout. The show methods start the ads
 * SDK initialization, replace the container's children with a new AdView, set its unit id and call
 * loadBanner. loadBanner sizes the view from the screen width and loads either a default request
 * or one built with an explicit personalization flag.
 */
package schedule.ui;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class AdBannerHelper {

    private AdSize getAdSize(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Pixels divided by density gives dp, truncated: 1080 px at density 2.625 is 411.4, so
        // 411.
        int adWidth = (int) (widthPixels / density);

        // Get the ad size for the screen width in dp
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
    }

    private void loadBanner(final Activity activity, final AdView adView, Boolean allowPersonalize) {

        AdRequestBuilder adRequestBuilder = new AdRequestBuilder();

        adView.setAdSize(getAdSize(activity));
        // A null flag selects the default request; true or false goes to buildRequest.
        adView.loadAd(allowPersonalize == null ? adRequestBuilder.buildDefaultRequest(activity) : adRequestBuilder.buildRequest(activity, allowPersonalize));
    }

    public void showBanner(Activity activity, final LinearLayout linearLayoutMain) {

        // Initialization is started but not awaited, and its completion listener is empty; the
        // load below runs right after this call.
        MobileAds.initialize(activity, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(final InitializationStatus initializationStatus) {
                // Initialization complete
            }
        });
        // Clearing first means that repeated calls replace the banner instead of stacking AdViews
        // in the container.
        linearLayoutMain.removeAllViews();

        AdView adView = new AdView(activity);
        linearLayoutMain.addView(adView);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        loadBanner(activity, adView, null);

    }

    public void showNonPersonalizedBanner(Activity activity, final LinearLayout linearLayoutMain) {

        MobileAds.initialize(activity, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(final InitializationStatus initializationStatus) {
                // Initialization complete
            }
        });
        linearLayoutMain.removeAllViews();

        AdView adView = new AdView(activity);
        linearLayoutMain.addView(adView);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        // Passes false (no personalization), unlike showBanner which passes null for the default request.
        loadBanner(activity, adView, false);
    }
}
