/*
 * Checks the ad banner container on the timeline and to-do editor screens, each started as a
 * Robolectric activity. Without a purchase, the container holds one placeholder TextView whose
 * text shows whether the ad is personalized. A purchase timestamp stored under TrialChecker's key
 * hides the container. Personalization appears only once the IAB TCF consent strings in the
 * default SharedPreferences grant both the purposes and vendor 755.
 */
package schedule.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import android.preference.PreferenceManager;

import gmin.app.weekplan.schoolplan.lt.ActEditToDoEntry;
import gmin.app.weekplan.schoolplan.lt.R;
import gmin.app.weekplan.schoolplan.lt.timeline.ActTimeLine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdBannerTest {

    @Test
    public void timelineShowsBannerUnpaid_noneAfterOwnAdFreePurchase() {
        Context app = RuntimeEnvironment.getApplication();
        new DatabaseInitializer(app).initialize("en"); // as the main screen does on first start
        LinearLayout box = Robolectric.setupActivity(ActTimeLine.class).findViewById(R.id.adViewContainer);
        assertEquals(View.VISIBLE, box.getVisibility());
        assertEquals(1, box.getChildCount());
        TextView banner = (TextView) box.getChildAt(0);
        assertEquals("Ad (non-personalized)", banner.getText().toString());
        // A positive minimum height reserves the banner's space before any ad loads.
        assertTrue(banner.getMinHeight() > 0);

        // the test's own ad-free purchase, made now
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit()
                .putLong(TrialChecker.getAdbTrialKey(), System.currentTimeMillis()).commit();
        // A fresh activity reads the committed purchase, so the container is GONE and holds no
        // child.
        box = Robolectric.setupActivity(ActTimeLine.class).findViewById(R.id.adViewContainer);
        assertEquals(View.GONE, box.getVisibility());
        assertEquals(0, box.getChildCount());
    }

    @Test
    public void editorBannerPersonalizedOnlyWithGdprConsentStored() {
        Context app = RuntimeEnvironment.getApplication();
        new DatabaseInitializer(app).initialize("en");
        // the consent form's IAB TCF record: GDPR applies, nothing consented yet
        android.content.SharedPreferences tcf = PreferenceManager.getDefaultSharedPreferences(app);
        tcf.edit().putInt("IABTCF_gdprApplies", 1).commit();
        // With GDPR applying and no consent strings stored, the banner stays non-personalized.
        assertEquals("Ad (non-personalized)", todoEditorBanner().getText().toString());

        // purpose 1 and Google (vendor 755) consented
        StringBuilder vendors = new StringBuilder();
        // The string is 755 characters long with '1' only in the last one; vendor positions count
        // from 1, so only vendor 755 is consented.
        for (int i = 1; i <= 755; i++) vendors.append(i == 755 ? '1' : '0');
        tcf.edit().putString("IABTCF_PurposeConsents", "1111111111").putString("IABTCF_VendorConsents", vendors.toString()).commit();
        assertEquals("Ad", todoEditorBanner().getText().toString());
    }

    private static TextView todoEditorBanner() {
        // Each call starts a new activity, so the banner reflects the preferences as they stand at
        // that moment.
        LinearLayout box = Robolectric.setupActivity(ActEditToDoEntry.class).findViewById(R.id.adViewContainer);
        return (TextView) box.getChildAt(0);
    }
}
