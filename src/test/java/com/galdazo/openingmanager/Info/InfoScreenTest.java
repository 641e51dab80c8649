/*
 * Tests the info screen in Robolectric. The first test checks that the first link in the
 * compliance text is ApiClient's compliance URL, and that the licence row starts LicenseActivity,
 * whose text lists library licences. The second test drives the shared PurchaseManager singleton.
 * It waits for a first purchase state and clicks the buy row. It reads the billing log for a
 * launched flow and checks the state stays unpurchased. It then marks the product purchased
 * through BillingClient's test hook and waits for the pro row to replace the buy row.
 */
package com.galdazo.openingmanager.Info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.android.billingclient.api.BillingClient;
import com.galdazo.openingmanager.R;
import com.galdazo.openingmanager.TestHost;
import com.galdazo.openingmanager.adspayment.PurchaseManager;
import com.galdazo.openingmanager.network.ApiClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class InfoScreenTest {

    @Test
    public void licenceRowOpensTheLicencesAndTheComplianceLinkPointsAtTheServer() {
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
        TextView compliance = info.findViewById(R.id.privacyAndTos);
        // getSpans collects every URLSpan over the whole text. links[0] needs at least one link in
        // the compliance text, or the test fails with an index error.
        URLSpan[] links = ((Spanned) compliance.getText()).getSpans(0, compliance.length(), URLSpan.class);
        assertEquals(ApiClient.getComplianceUrl(), links[0].getURL());

        info.findViewById(R.id.licenseInfo).performClick();
        // Robolectric records started activities instead of launching them, so the licence screen
        // is built by hand from the recorded intent.
        Intent started = shadowOf(info).getNextStartedActivity();
        assertEquals(LicenseActivity.class.getName(), started.getComponent().getClassName());
        LicenseActivity licences = Robolectric.buildActivity(LicenseActivity.class, started).setup().get();
        String text = ((TextView) licences.findViewById(R.id.licenseText)).getText().toString();
        // Both names must occur in the same licence text; either one missing fails the test.
        assertTrue(text.contains("Retrofit: Apache License 2.0") && text.contains("Stockfish"));
    }

    @Test
    public void buyRowLaunchesAnUnpaidFlowAndOnlyATestPurchaseShowsPro() {
        // The host's part: start the process lifecycle, which connects billing.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
        View buy = info.findViewById(R.id.proNotPurchasedLayout);
        View pro = info.findViewById(R.id.proPurchasedLayout);
        // The purchase LiveData is null until billing has reported, so visibilities checked
        // earlier could show only the layout defaults.
        TestHost.await(() -> PurchaseManager.getInstance().getPurchaseState().getValue() != null);
        assertEquals(View.VISIBLE, buy.getVisibility());
        assertEquals(View.GONE, pro.getVisibility());

        buy.performClick();
        // A condition that is always true makes await idle the main looper just once.
        TestHost.await(() -> true);
        // The launch result is read from the BillingLifecycle log, where response code 0 marks a
        // flow that was launched.
        assertTrue(ShadowLog.getLogsForTag("BillingLifecycle").stream()
                .anyMatch(log -> log.msg.startsWith("launchBillingFlow: BillingResponse 0")));
        // Launching a flow alone leaves the state at NOT_PURCHASED; only the purchase hook below
        // changes it.
        assertEquals(PurchaseManager.PurchaseState.NOT_PURCHASED, PurchaseManager.getInstance().getPurchaseState().getValue());
        assertEquals(View.VISIBLE, buy.getVisibility());

        // The test hook marks this product id purchased. The new state reaches the views through
        // the main looper, so the pro row is awaited rather than checked at once.
        BillingClient.setPurchasedForTest("chess_reps_pro");
        TestHost.await(() -> pro.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, buy.getVisibility());
        assertEquals(PurchaseManager.PurchaseState.PURCHASED, PurchaseManager.getInstance().getPurchaseState().getValue());
    }
}
