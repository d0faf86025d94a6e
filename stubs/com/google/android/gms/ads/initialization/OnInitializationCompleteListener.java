// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads.initialization), which no
// registry serves: the callback that MobileAds.initialize answers.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
