// Stand-in for Google Play Billing's BillingClient (billing library not served on Maven Central): connects at once, knows the
// product "chess_reps_pro", answers every purchase flow unpaid (user cancelled) and holds no purchase; only a test's own call
// (setPurchasedForTest) records one.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    /** The in-app products this stand-in knows. */
    private static final String[] KNOWN_INAPP_SKUS = {"chess_reps_pro"};

    /** Purchases recorded by tests; shared by every client, as the Play account would be. */
    private static final List<Purchase> purchases = new ArrayList<>();
    /** Connected clients, told about purchases a test records. */
    private static final List<BillingClient> connectedClients = new ArrayList<>();

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * Test hook: records a completed purchase of the given product and reports it to the
     * connected clients, as Play does when a purchase goes through.
     */
    public static void setPurchasedForTest(String sku) {
        List<BillingClient> clients;
        synchronized (BillingClient.class) {
            if (findPurchase(sku) == null) {
                purchases.add(new Purchase(sku, "token-" + sku, Purchase.PurchaseState.PURCHASED));
            }
            clients = new ArrayList<>(connectedClients);
        }
        for (BillingClient client : clients) {
            if (client.listener != null) {
                client.listener.onPurchasesUpdated(result(BillingResponseCode.OK), currentPurchases());
            }
        }
    }

    /** Test hook: forgets every recorded purchase. */
    public static synchronized void resetForTest() {
        purchases.clear();
    }

    private static synchronized List<Purchase> currentPurchases() {
        return new ArrayList<>(purchases);
    }

    private static synchronized Purchase findPurchase(String sku) {
        for (Purchase purchase : purchases) {
            if (purchase.getSku().equals(sku)) {
                return purchase;
            }
        }
        return null;
    }

    private static boolean isKnownSku(String sku) {
        for (String known : KNOWN_INAPP_SKUS) {
            if (known.equals(sku)) {
                return true;
            }
        }
        return false;
    }

    private static BillingResult result(int responseCode) {
        return new BillingResult(responseCode, "");
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        synchronized (BillingClient.class) {
            ready = true;
            if (!connectedClients.contains(this)) {
                connectedClients.add(this);
            }
        }
        stateListener.onBillingSetupFinished(result(BillingResponseCode.OK));
    }

    public void endConnection() {
        synchronized (BillingClient.class) {
            ready = false;
            connectedClients.remove(this);
        }
    }

    /**
     * Answers unpaid: the flow opens and the user leaves it, so the listener hears USER_CANCELED
     * (or ITEM_ALREADY_OWNED when a test has recorded the product as bought).
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        if (!isKnownSku(params.getSku())) {
            return result(BillingResponseCode.ITEM_UNAVAILABLE);
        }
        if (listener != null) {
            if (findPurchase(params.getSku()) != null) {
                listener.onPurchasesUpdated(result(BillingResponseCode.ITEM_ALREADY_OWNED), null);
            } else {
                listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
            }
        }
        return result(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        int responseCode = BillingResponseCode.ITEM_NOT_OWNED;
        if (!ready) {
            responseCode = BillingResponseCode.SERVICE_DISCONNECTED;
        } else {
            synchronized (BillingClient.class) {
                for (Purchase purchase : purchases) {
                    if (purchase.getPurchaseToken().equals(params.getPurchaseToken())) {
                        purchase.setAcknowledged();
                        responseCode = BillingResponseCode.OK;
                    }
                }
            }
        }
        responseListener.onAcknowledgePurchaseResponse(result(responseCode));
    }

    /** Returns the purchases a test recorded (none otherwise); a disconnected client gets no list. */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) {
            return new Purchase.PurchasesResult(null);
        }
        List<Purchase> found = new ArrayList<>();
        if (SkuType.INAPP.equals(skuType)) {
            for (Purchase purchase : currentPurchases()) {
                if (isKnownSku(purchase.getSku())) {
                    found.add(purchase);
                }
            }
        }
        return new Purchase.PurchasesResult(found);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        if (!ready) {
            responseListener.onSkuDetailsResponse(result(BillingResponseCode.SERVICE_DISCONNECTED), null);
            return;
        }
        List<SkuDetails> details = new ArrayList<>();
        if (SkuType.INAPP.equals(params.getSkuType())) {
            for (String sku : params.getSkusList()) {
                if (isKnownSku(sku)) {
                    details.add(new SkuDetails(sku));
                }
            }
        }
        responseListener.onSkuDetailsResponse(result(BillingResponseCode.OK), details);
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public @interface SkuType {
        String INAPP = "inapp";
    }

    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }
}
