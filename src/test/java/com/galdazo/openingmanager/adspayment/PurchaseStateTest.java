/*
 * Checks that PurchaseManager's purchase state gets values while nothing observes it: first
 * NOT_PURCHASED, then PURCHASED once the billing client reports the pro product as bought.
 */
package com.galdazo.openingmanager.adspayment;

import static org.junit.Assert.assertEquals;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.android.billingclient.api.BillingClient;
import com.galdazo.openingmanager.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PurchaseStateTest {

    /** The drill reads the state with getValue() before its interstitial, with no screen observing it. */
    @Test
    public void aPurchaseIsTheAppsStateWithoutAnyScreenObserving() {
        // Setting up this content provider starts the process lifecycle owner, as launching the
        // app would.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        TestHost.await(() -> PurchaseManager.getInstance().getPurchaseState().getValue() != null);
        assertEquals(PurchaseManager.PurchaseState.NOT_PURCHASED, PurchaseManager.getInstance().getPurchaseState().getValue());
        // Ads initialization finishes before the purchase is reported, so the change to PURCHASED
        // happens after start-up.
        TestHost.await(AdsInitializer::isInitialized);

        BillingClient.setPurchasedForTest("chess_reps_pro");
        TestHost.await(() -> PurchaseManager.getInstance().getPurchaseState().getValue() == PurchaseManager.PurchaseState.PURCHASED);
    }
}
