/*
 * Checks that MainActivity asks for consent when no ad-free purchase is stored, and skips the
 * consent flow once one is.
 */
package gmin.app.weekplan.schoolplan.lt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.android.ump.ConsentInformation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import schedule.ui.TrialChecker;

@RunWith(RobolectricTestRunner.class)
public class ConsentTest {

    @Test
    public void mainScreenAsksConsentUnpaid_notAfterOwnAdFreePurchase() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // A consentStatus of 1 marks that the consent request was made.
        assertEquals(1, main.consentStatus); // asked
        assertNotNull(main.consentInfo);
        // the consent service answers: no consent required, so no form is shown
        assertEquals(ConsentInformation.ConsentStatus.NOT_REQUIRED, main.consentInfo.getConsentStatus());
        // The answer is NOT_REQUIRED, so no form is loaded.
        assertNull(main.consentForm);

        Context app = RuntimeEnvironment.getApplication();
        // Storing the current time under TrialChecker's key is what the app reads as the purchase.
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit()
                .putLong(TrialChecker.getAdbTrialKey(), System.currentTimeMillis()).commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The status stays 0 and consentInfo is never created.
        assertEquals(0, main.consentStatus);
        assertNull(main.consentInfo);
    }
}
