// Stand-in for the purchase screen, which runs on Google Play Billing: no registry serves the
// billing library, so there is no store to buy from. It lists each product of
// TrialChecker.getTrialKeys() with its state, and answers every purchase with "not paid". It
// never writes the purchase keys (only a test's own call may).
package gmin.app.weekplan.schoolplan.lt;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import schedule.ui.ThemeUtil;
import schedule.ui.TrialChecker;

public class PurchaseProdAct extends Activity {

    /** The answer of the billing stand-in to any purchase. */
    static final String NOT_PAID = "Not paid: billing is not available.";

    private LinearLayout productList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtil.applyTheme(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        int pad = Math.round(16 * getResources().getDisplayMetrics().density);
        productList = new LinearLayout(this);
        productList.setOrientation(LinearLayout.VERTICAL);
        productList.setPadding(pad, pad, pad, pad);
        setContentView(productList);
        showProducts();
    }

    private void showProducts() {
        productList.removeAllViews();
        TextView title = new TextView(this);
        title.setText("Purchases");
        title.setTextSize(20);
        productList.addView(title);

        TrialChecker trialChecker = new TrialChecker();
        SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        for (final String key : trialChecker.getTrialKeys()) {
            long purchaseTs = prefs.getLong(key, 0);

            TextView name = new TextView(this);
            name.setText(productName(key));
            name.setTextSize(18);
            name.setTag(key);
            productList.addView(name);

            TextView state = new TextView(this);
            state.setTag(key + ".state");
            if (!trialChecker.isExpired(key, purchaseTs)) {
                state.setText("Paid, valid until " + TrialChecker.formatExpiry(this, key, purchaseTs));
            } else if (purchaseTs == 0) {
                state.setText("Not paid");
            } else {
                state.setText("Expired");
            }
            productList.addView(state);

            final TextView answer = new TextView(this);
            answer.setTag(key + ".answer");
            Button buy = new Button(this);
            buy.setText("Buy");
            buy.setTag(key + ".buy");
            buy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    answer.setText(NOT_PAID);
                }
            });
            productList.addView(buy);
            productList.addView(answer);
        }
    }

    private static String productName(String key) {
        if (key.equals(TrialChecker.getAdbTrialKey())) return "No ads (180 days)";
        if (key.equals(TrialChecker.getNtbcpTrialKey())) return "Cloud backup (180 days)";
        return key;
    }
}
