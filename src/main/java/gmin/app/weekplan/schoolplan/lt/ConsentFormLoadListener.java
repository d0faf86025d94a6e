/*
 * Receives the consent form loaded by MainActivity.showConsentForm, stores it on MainActivity and
 * decides whether to show it. When the form is shown, consentStatus becomes 2 and a
 * ConsentFormDismissListener wrapping this listener takes over once the user closes the form.
 */
package gmin.app.weekplan.schoolplan.lt;

import android.app.Activity;

import schedule.ui.AdRequestBuilder;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;

class ConsentFormLoadListener implements UserMessagingPlatform.OnConsentFormLoadSuccessListener {

    final MainActivity mainActivity;
    final Activity activity;

    ConsentFormLoadListener(MainActivity mainActivity, Activity activity) {
        this.mainActivity = mainActivity;
        this.activity = activity;
    }


    @Override
    public void onConsentFormLoadSuccess(ConsentForm consentForm) {
        // mainActivity.activity is the MainActivity itself, so a load that finishes after it
        // begins finishing stores and shows nothing.
        if (mainActivity.activity.isFinishing()) {
            return;
        }
        AdRequestBuilder adRequestBuilder = new AdRequestBuilder();
        mainActivity.consentForm = consentForm;
        // The form is shown when the status is REQUIRED or the consent check fails; otherwise the flow
        // ends through onConsentError.
        if (mainActivity.consentInfo.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED || !adRequestBuilder.hasConsent(activity)) {
            // Value 2 is set only here, after requestConsent has set 1.
            mainActivity.consentStatus = 2;
            mainActivity.consentForm.show(activity, new ConsentFormDismissListener(this));

        } else {
            mainActivity.onConsentError(activity, "onConsentFormLoadSuccess() ConsentStatus != REQUIRED");
        }
    }
}
