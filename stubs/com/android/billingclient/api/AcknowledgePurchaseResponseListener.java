/* Stand-in for Google Play Billing Library 3 (not served by Maven Central): answers unpaid. */
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
