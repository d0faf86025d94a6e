// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads.MobileAds), which no
// registry serves. No network: initialization completes at once, with no adapters, on the
// main thread as the SDK's callback does.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {

    public static void initialize(Context context, final OnInitializationCompleteListener listener) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onInitializationComplete(new InitializationStatus(new HashMap<String, String>()));
                }
            });
        }
    }
}
