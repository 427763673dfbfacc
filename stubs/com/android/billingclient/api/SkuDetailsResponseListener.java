/* Stand-in for Google Play Billing Library 3 (not served by Maven Central): answers unpaid. */
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
