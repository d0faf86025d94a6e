package schedule.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

/**
 * Builds the banners' ad requests. Personalized ads need the user's consent, which the consent
 * form stores as IAB TCF strings in the default shared preferences.
 */
public class AdRequestBuilder {

    /** Google's vendor id in the IAB global vendor list. */
    private static final int GOOGLE_VENDOR_ID = 755;

    /** Personalization follows the stored consent. */
    public AdRequest buildDefaultRequest(Activity activity) {
        return buildRequest(activity, hasConsent(activity));
    }

    /** Without allowPersonalize the request asks for non-personalized ads ("npa" = "1"). */
    public AdRequest buildRequest(Activity activity, Boolean allowPersonalize) {
        AdRequest.Builder builder = new AdRequest.Builder();
        // allowPersonalize must not be null, since unboxing a null Boolean throws.
        if (!allowPersonalize) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        return builder.build();
    }

    /**
     * True when GDPR does not apply, or when purpose 1 (store and access information on the
     * device) and Google as vendor are both consented.
     */
    public boolean hasConsent(Activity activity) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // A missing key reads as 0, so until a consent form stores GDPR applicability,
        // personalization is allowed.
        if (prefs.getInt("IABTCF_gdprApplies", 0) != 1) {
            return true;
        }
        // A missing string reads as "" and fails both checks.
        return isSet(prefs.getString("IABTCF_PurposeConsents", ""), 1)
                && isSet(prefs.getString("IABTCF_VendorConsents", ""), GOOGLE_VENDOR_ID);
    }

    /** The TCF strings hold one '0'/'1' character per id, starting at id 1. */
    private static boolean isSet(String bits, int id) {
        // Purpose 1 is charAt(0). Vendor 755 needs at least 755 characters and is charAt(754). A
        // shorter string counts as no consent.
        return bits.length() >= id && bits.charAt(id - 1) == '1';
    }
}
