// Stand-in for the User Messaging Platform consent SDK's ConsentForm
// (com.google.android.ump.ConsentForm), which no registry serves. The stand-in never has a form
// to give (UserMessagingPlatform.loadConsentForm answers with a failure), so nothing implements it.
package com.google.android.ump;

import android.app.Activity;

public interface ConsentForm {

    void show(Activity activity, OnConsentFormDismissedListener listener);

    interface OnConsentFormDismissedListener {
        /** error is null when the form was dismissed normally. */
        void onConsentFormDismissed(FormError error);
    }
}
