/*
 * Checks the purchase screen on a first start. Settings opens it through its purchases button,
 * every product row reports that it is not paid, and a buy tap answers with
 * PurchaseProdAct.NOT_PAID. Afterwards neither product key is in the package's preferences, and
 * neither trial check passes.
 */
package gmin.app.weekplan.schoolplan.lt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import schedule.ui.DatabaseInitializer;
import schedule.ui.TrialChecker;

@RunWith(RobolectricTestRunner.class)
public class PurchaseProdActTest {

    @Test
    public void productsShowUnpaid_andBuyingAnswersNotPaid() {
        new DatabaseInitializer(RuntimeEnvironment.getApplication()).initialize("en"); // as on the app's first start
        // settings, "purchases" button
        ActAppConfig settings = Robolectric.setupActivity(ActAppConfig.class);
        // The purchases button starts PurchaseProdAct, and its intent is captured so the screen
        // can be built with the same extras.
        settings.findViewById(R.id.paid_info_btn).performClick();
        Intent started = shadowOf(settings).getNextStartedActivity();
        assertEquals(PurchaseProdAct.class.getName(), started.getComponent().getClassName());
        PurchaseProdAct act = Robolectric.buildActivity(PurchaseProdAct.class, started).setup().get();
        View root = act.findViewById(android.R.id.content);
        // Each product row is found by view tags made from its product key plus the suffixes
        // .state, .buy and .answer.
        for (String key : new String[]{"adb.180", "ntbcp.180"}) {
            assertEquals("Not paid", ((TextView) root.findViewWithTag(key + ".state")).getText().toString());
            root.findViewWithTag(key + ".buy").performClick();
            assertEquals(PurchaseProdAct.NOT_PAID, ((TextView) root.findViewWithTag(key + ".answer")).getText().toString());
        }
        // The preferences file is named after the package; a failed purchase must write neither
        // product key to it.
        SharedPreferences prefs = act.getSharedPreferences(act.getPackageName(), Context.MODE_PRIVATE);
        assertFalse(prefs.contains("adb.180") || prefs.contains("ntbcp.180"));
        assertFalse(TrialChecker.isAdbTrialValid(act) || TrialChecker.isNtbcpTrialValid(act));
    }
}
