// Stand-in for Google Play Billing's AcknowledgePurchaseResponseListener (billing library not served on Maven Central).
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
