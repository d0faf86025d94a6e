// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads.initialization), which no
// registry serves: the callback that MobileAds.initialize answers.
package z1;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
