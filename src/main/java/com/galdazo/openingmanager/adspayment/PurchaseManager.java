/*
 * Holds whether the pro upgrade is owned. A mapped LiveData turns BillingClientLifecycle's
 * purchase list into a PurchaseState and saves it in SharedPreferences, so a later null list can
 * fall back to the last known state. init must run once with the Application before getInstance
 * returns anything but null; it also registers the billing lifecycle on ProcessLifecycleOwner,
 * which sends ON_CREATE and so starts the billing connection. launchPurchase opens the purchase
 * flow from the SKU details fetched after that connection.
 */
package com.galdazo.openingmanager.adspayment;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.Transformations;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.List;
import java.util.Map;

public class PurchaseManager {
    private static PurchaseManager instance;
    private SharedPreferences preferences;
    private BillingClientLifecycle billingLifecycle;
    private LiveData<PurchaseState> purchaseState;

    private PurchaseManager(Application application) {
        preferences = application.getSharedPreferences("boardPreferences", Context.MODE_PRIVATE);
        billingLifecycle = BillingClientLifecycle.getInstance(application);

        ProcessLifecycleOwner.get().getLifecycle().addObserver(billingLifecycle);

        // The mapping is kept observed below, so getValue() holds the state for readers that do
        // not observe (the drill before its interstitial). A null list falls back to the
        // saved state. Any other list, including an empty one, decides the state and overwrites
        // what was saved.
        purchaseState = Transformations.map(billingLifecycle.purchases, data -> {
            if(data == null){
                return loadPurchaseState();
            }
            // Pending purchases do not count: a list holding only a pending chess_reps_pro
            // purchase gives NOT_PURCHASED and overwrites a saved PURCHASED.
            if(!containsProPurchase(data)){
                savePurchaseState(PurchaseState.NOT_PURCHASED);
                return PurchaseState.NOT_PURCHASED;
            } else {
                savePurchaseState(PurchaseState.PURCHASED);
                return PurchaseState.PURCHASED;
            }
        });
        purchaseState.observeForever(state -> { });
    }

    public static void init(Application application) {
        instance = new PurchaseManager(application);
    }

    /**
     * This SKU string must stay equal to the one BillingClientLifecycle requests and receives.
     */
    private static boolean containsProPurchase(List<Purchase> purchases) {
        for(Purchase purchase : purchases) {
            if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                    && "chess_reps_pro".equals(purchase.getSku())) {
                return true;
            }
        }
        return false;
    }

    private void savePurchaseState(PurchaseState state){
        SharedPreferences.Editor editor = preferences.edit();
        // Saved as 0 or 1 through PurchaseState.toValue.
        editor.putInt("color", PurchaseState.toValue(state));
        editor.apply();
    }

    private PurchaseState loadPurchaseState(){
        // With nothing saved, the default 0 reads back as NOT_PURCHASED.
        return PurchaseState.fromValue(preferences.getInt("color", PurchaseState.toValue(PurchaseState.NOT_PURCHASED)));
    }

    public static PurchaseManager getInstance() {
        return instance;
    }

    /**
     * Its value is null until billing has posted a first purchase list, because the mapping does
     * not run before its source has a value.
     */
    public LiveData<PurchaseState> getPurchaseState() {
        return purchaseState;
    }

    /**
     * Returns false while SKU details have not arrived or lack the pro SKU; true only means the
     * flow was asked to start, and the outcome comes back through the purchases LiveData.
     */
    public boolean launchPurchase(Activity activity){
        Map<String, SkuDetails> skuMap = billingLifecycle.skuDetails.getValue();
        if(skuMap == null) {
            return false;
        }

        for(Map.Entry<String, SkuDetails> entry : skuMap.entrySet()){
            if(entry.getKey().equals("chess_reps_pro")) {
                BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
                builder.setSkuDetails(entry.getValue());
                BillingFlowParams params = builder.build();
                billingLifecycle.launchBillingFlow(activity, params);
                return true;
            }
        }

        return false;
    }

    public enum PurchaseState {
        NOT_PURCHASED, PURCHASED;

        static int toValue(PurchaseState state) {
            if(state == PurchaseState.NOT_PURCHASED) {
                return 0;
            }
            return 1;
        }
        /**
         * Any non-zero value, not just 1, reads as PURCHASED.
         */
        static PurchaseState fromValue(int i){
            if(i == 0)
                return NOT_PURCHASED;
            return PURCHASED;
        }
    }
}
