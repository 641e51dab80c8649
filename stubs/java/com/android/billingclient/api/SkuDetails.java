// Stand-in for Google Play Billing's SkuDetails (billing library not served on Maven Central): the product id of a known product.
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
