/* Stand-in for Google Play Billing Library 3 (not served by Maven Central): answers unpaid. */
package com.android.billingclient.api;

public class SkuDetails {

    private final String sku;

    /**
     * Only getSku here; the library also gives price and title.
     */
    SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
