// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads.initialization), which no
// registry serves: the initialization result. No ad network adapter is started here.
package com.google.android.gms.ads.initialization;

import java.util.Collections;
import java.util.Map;

public class InitializationStatus {

    private final Map<String, String> adapterStatusMap;

    public InitializationStatus(Map<String, String> adapterStatusMap) {
        this.adapterStatusMap = adapterStatusMap;
    }

    /** Adapter class name to its state; the stand-in starts no adapters, so it is empty. */
    public Map<String, String> getAdapterStatusMap() {
        return Collections.unmodifiableMap(adapterStatusMap);
    }
}
