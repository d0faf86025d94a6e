/*
 * Handles the user closing the consent form, reading the consent state that MainActivity holds
 * through the load listener that showed the form. It either ends the flow through
 * MainActivity.onConsentError or asks MainActivity to load and show the form again.
 */
package gmin.app.weekplan.schoolplan.lt;

import schedule.ui.AdRequestBuilder;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.FormError;

class ConsentFormDismissListener implements ConsentForm.OnConsentFormDismissedListener {

    /**
     * The listener that showed the form; it gives access to the MainActivity holding consentInfo
     * and to the Activity the form was shown on.
     */
    final ConsentFormLoadListener loadListener;

    ConsentFormDismissListener(ConsentFormLoadListener loadListener) {
        this.loadListener = loadListener;
    }

    @Override
    public void onConsentFormDismissed(FormError error) {
        // OBTAINED with consent granted ends the flow. Any other status, or OBTAINED without
        // consent, reopens the form, which can repeat indefinitely.
        if (loadListener.mainActivity.consentInfo.getConsentStatus() == ConsentInformation.ConsentStatus.OBTAINED) {
            AdRequestBuilder adRequestBuilder = new AdRequestBuilder();
            // A new AdRequestBuilder is made for each check, so it holds no state between
            // dismissals.
            if (adRequestBuilder.hasConsent(loadListener.activity))
                loadListener.mainActivity.onConsentError(loadListener.activity, "onConsentFormDismissed()");
            else
                loadListener.mainActivity.showConsentForm(loadListener.activity);
        } else {
            loadListener.mainActivity.showConsentForm(loadListener.activity);
        }
    }
}
