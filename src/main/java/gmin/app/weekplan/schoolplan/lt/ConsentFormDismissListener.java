package gmin.app.weekplan.schoolplan.lt;

import schedule.ui.AdRequestBuilder;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.FormError;

/**
 * Decides what happens after the consent form closes: the form is shown again until the consent
 * check passes.
 */
class ConsentFormDismissListener implements ConsentForm.OnConsentFormDismissedListener {

    final ConsentFormLoadListener loadListener;

    ConsentFormDismissListener(ConsentFormLoadListener loadListener) {
        this.loadListener = loadListener;
    }

    @Override
    public void onConsentFormDismissed(FormError error) {
        // Status 3 with consent granted ends the flow. Any other status, or status 3 without
        // consent, reopens the form, which can repeat indefinitely.
        if (loadListener.mainActivity.consentInfo.getConsentStatus() == 3) {
            AdRequestBuilder adRequestBuilder = new AdRequestBuilder();
            if (true == adRequestBuilder.hasConsent(loadListener.activity))
                loadListener.mainActivity.onConsentError(loadListener.activity, "onConsentFormDismissed()");
            else
                loadListener.mainActivity.showConsentForm(loadListener.activity);
        } else {
            loadListener.mainActivity.showConsentForm(loadListener.activity);
        }
    }
}
