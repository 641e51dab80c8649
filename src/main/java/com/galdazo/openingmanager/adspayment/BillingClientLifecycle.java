/*
 * Wraps a Play BillingClient that is driven by lifecycle events: on ON_CREATE it builds the client
 * and connects, and once setup reports OK it requests the pro product's SKU details and reads the
 * existing in-app purchases. Purchase lists, whether read by queryPurchases or pushed to
 * onPurchasesUpdated, go through processPurchases, which publishes them in the purchases LiveData
 * and acknowledges completed ones. SKU details arrive later in onSkuDetailsResponse and are
 * published as a map keyed by SKU. The billingClient field is set only by create, so every method
 * that uses it needs ON_CREATE to have happened first.
 */
package com.galdazo.openingmanager.adspayment;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.OnLifecycleEvent;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class creates a {@link BillingClient} using a {@link LifecycleOwner}
 * and the methods provided by {@link LifecycleObserver}.
 *
 */
public class BillingClientLifecycle implements LifecycleObserver, PurchasesUpdatedListener, BillingClientStateListener, SkuDetailsResponseListener {

    private static final String TAG = "BillingLifecycle";
    private static final String SKU_USERS_PRO = "chess_reps_pro";

    /**
     * volatile so that the double-checked lock in getInstance never hands another thread a partly
     * built instance.
     */
    private static volatile BillingClientLifecycle instance;

    /**
     * Null until create runs; each ON_CREATE builds a new client, which also replaces one ended by
     * destroy.
     */
    private BillingClient billingClient;

    private Application application;

    /**
     * Posted with postValue, so callbacks on any thread can update it; a null value means billing
     * returned no list, and PurchaseManager then falls back to its saved state.
     */
    public MutableLiveData<List<Purchase>> purchases = new MutableLiveData<>();

    /**
     * Maps each SKU string to its details; PurchaseManager.launchPurchase reads it to start the
     * purchase flow.
     */
    public MutableLiveData<Map<String, SkuDetails>> skuDetails = new MutableLiveData<>();


    private BillingClientLifecycle(Application application) {
        this.application = application;
    }

    /**
     * Only the first call's application is kept; later arguments are ignored once the instance
     * exists.
     */
    public static BillingClientLifecycle getInstance(Application application) {
        if(instance == null) {
            synchronized (BillingClientLifecycle.class) {
                if(instance == null) {
                    instance = new BillingClientLifecycle(application);
                }
            }
        }
        return instance;
    }

    private boolean hasPurchasesChanged(List<Purchase> newList) {
        /*
        Stub method
         */
        return false;
    }

    /**
     * Publishes the new purchase list and acknowledges the purchases that still need it.
     */
    private void processPurchases(List<Purchase> newPurchases) {
        Log.d(TAG, newPurchases != null ? "processPurchases: " + newPurchases.size() + " purchase(s)" :
                "processPurchases: with no purchases");
        if(hasPurchasesChanged(newPurchases)) {
            Log.d(TAG, "processPurchases: Purchase list has not changed");
            return;
        }
        // postValue delivers on the main thread, and if several lists are posted before it runs,
        // observers see only the last one.
        purchases.postValue(newPurchases);

        // Only completed purchases need acknowledging; pending ones are skipped here and
        // acknowledged once a later list shows them as PURCHASED, since Play refunds purchases
        // that are not acknowledged in time.
        if(newPurchases != null)
            for(Purchase purchase : newPurchases)
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged())
                    acknowledgePurchase(purchase.getPurchaseToken());
    }

    /**
     * Start a purchase flow.
     *
     * @return int the response code for the [BillingClient.BillingResponse]
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        Log.i(TAG, "launchBillingFlow: sku: " + params.getSku() + ", oldSku: " + params.getOldSku());
        if (!billingClient.isReady()) {
            Log.e(TAG, "launchBillingFlow: BillingClient is not ready");
        }
        // The response code only tells whether the flow could start; the purchase outcome arrives
        // separately in onPurchasesUpdated.
        BillingResult billingResult = billingClient.launchBillingFlow(activity, params);
        int responseCode = billingResult.getResponseCode();
        Log.d(TAG, "launchBillingFlow: BillingResponse " + responseCode + " " + billingResult.getDebugMessage());
        return responseCode;
    }

    @Override
    public void onBillingServiceDisconnected() {
        Log.d(TAG, "onBillingServiceDisconnected");
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Log.d(TAG, "onBillingSetupFinished: " + responseCode + " " + debugMessage);
        // On any other code neither query runs, so purchases and skuDetails get no value.
        if(responseCode == BillingResponseCode.OK) {
            querySkuDetails();
            queryPurchases();
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        if(billingResult == null) {
            Log.wtf(TAG, "onPurchasesUpdated: null BillingResult");
            return;
        }
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Log.d(TAG, "onPurchasesUpdated: " + responseCode + " " + debugMessage);
        // Only OK publishes anything; the other listed codes and any unlisted code just log and
        // leave the LiveData as it was.
        switch (responseCode) {
            case BillingResponseCode.OK:
                // Both branches pass the list on as given, so a null list is still published and
                // PurchaseManager maps it to the state it saved last time.
                if(list == null) {
                    Log.d(TAG, "onPurchasesUpdated: null purchase list");
                    processPurchases(null);
                } else {
                    processPurchases(list);
                }
                break;
            case BillingResponseCode.USER_CANCELED:
                Log.i(TAG, "onPurchasesUpdated: User canceled the purchase");
                break;
            case BillingResponseCode.DEVELOPER_ERROR:
                Log.e(TAG, "onPurchasesUpdated: Developer error means that Google Play " +
                        "does not recognize the configuration. If you are just getting started, " +
                        "make sure you have configured the application correctly in the " +
                        "Google Play Console. The SKU product ID must match and the APK you " +
                        "are using must be signed with release keys.");
                break;
            case BillingResponseCode.ITEM_ALREADY_OWNED:
                Log.i(TAG, "onPurchasesUpdated: The user already owns this item");
                break;
        }
    }

    /**
     * Acknowledges a purchase.
     *
     * @param token token of the purchase to acknowledge
     */
    public void acknowledgePurchase(String token) {
        Log.d(TAG, "acknowledgePurchase");

        AcknowledgePurchaseParams.Builder builder = AcknowledgePurchaseParams.newBuilder();
        builder.setPurchaseToken(token);
        AcknowledgePurchaseParams params = builder.build();

        // The acknowledgement runs asynchronously and its result is only logged; if it fails, the
        // purchase stays unacknowledged and is acknowledged again the next time processPurchases
        // sees it.
        billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();
                String debugMessage = billingResult.getDebugMessage();
                Log.d(TAG, "acknowledgePurchase: " + responseCode + " " + debugMessage);
            }
        });
    }

    /**
     * Query Google Play Billing for existing purchases.
     */
    public void queryPurchases() {
        if (!billingClient.isReady()) {
            Log.e(TAG, "queryPurchases: BillingClient is not ready");
        }
        Log.d(TAG, "queryPurchases: SUBS");
        // This query returns the cached in-app purchases synchronously, unlike the SKU query; a
        // null result and a null list both end as a null published list.
        Purchase.PurchasesResult result = billingClient.queryPurchases("inapp");
        if (result == null) {
            Log.i(TAG, "queryPurchases: null purchase result");
            processPurchases(null);
        } else {
            if (result.getPurchasesList() != null) {
                processPurchases(result.getPurchasesList());
            } else {
                Log.i(TAG, "queryPurchases: null purchase list");
                processPurchases(null);
            }
        }
    }

    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
        if(billingResult == null) {
            Log.wtf(TAG, "onSkuDetailsResponse: null BillingResult");
            return;
        }

        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        // Only OK replaces skuDetails; error and cancel codes log and keep the previous map.
        switch (responseCode) {
            case BillingResponseCode.OK:
                Log.i(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                if(list == null) {
                    Log.w(TAG, "onSkuDetailsResponse: null SkuDetails list");
                    // An empty map rather than null marks details as having arrived without the
                    // pro SKU, and PurchaseManager.launchPurchase then returns false.
                    skuDetails.postValue(Collections.emptyMap());
                } else {
                    Map<String, SkuDetails> newSkuDetailsList = new HashMap<String, SkuDetails>();
                    // Keys are SKU strings: a response with one entry for chess_reps_pro becomes a
                    // one-entry map under that key, and a repeated SKU keeps its last details.
                    for(SkuDetails skuDetails : list) {
                        newSkuDetailsList.put(skuDetails.getSku(), skuDetails);
                    }
                    skuDetails.postValue(newSkuDetailsList);
                    Log.i(TAG, "onSkuDetailsResponse: count " + newSkuDetailsList.size());
                }
                break;
            case BillingResponseCode.SERVICE_DISCONNECTED:
            case BillingResponseCode.SERVICE_UNAVAILABLE:
            case BillingResponseCode.BILLING_UNAVAILABLE:
            case BillingResponseCode.ITEM_UNAVAILABLE:
            case BillingResponseCode.DEVELOPER_ERROR:
            case BillingResponseCode.ERROR:
                Log.e(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                break;
            case BillingResponseCode.USER_CANCELED:
                Log.i(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                break;
            default:
                Log.wtf(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
        }
    }

    /**
     * Requests the {@link SkuDetails} of the pro upgrade; the result arrives in
     * onSkuDetailsResponse.
     */
    public void querySkuDetails() {
        Log.d(TAG, "querySkuDetails");

        List<String> skuList = new ArrayList<>();
        // Only the pro upgrade is requested, with type INAPP, the same type that queryPurchases
        // reads.
        skuList.add(SKU_USERS_PRO);

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setType(BillingClient.SkuType.INAPP).setSkusList(skuList);

        SkuDetailsParams skuDetailsParams = params.build();

        Log.i(TAG, "querySkuDetailsAsync");

        billingClient.querySkuDetailsAsync(skuDetailsParams, this);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void create() {
        Log.d(TAG, "ON_CREATE");
        // The Billing library requires enablePendingPurchases before build, and setListener routes
        // purchase updates to onPurchasesUpdated.
        BillingClient.Builder billingClientBuilder = BillingClient.newBuilder(application);
        billingClientBuilder.setListener(this);
        billingClientBuilder.enablePendingPurchases();
        billingClient = billingClientBuilder.build();
        // A freshly built client is not yet ready, so the connection starts here and its outcome
        // comes to onBillingSetupFinished.
        if (!billingClient.isReady()) {
            Log.d(TAG, "BillingClient: Start connection...");
            billingClient.startConnection(this);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void destroy() {
        Log.d(TAG, "ON_DESTROY");
        if (billingClient.isReady()) {
            Log.d(TAG, "BillingClient can only be used once -- closing connection");
            // BillingClient can only be used once.
            // After calling endConnection(), we must create a new BillingClient.
            billingClient.endConnection();
        }
    }
}
