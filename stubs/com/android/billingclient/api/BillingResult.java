/* Stand-in for Google Play Billing Library 3 (not served by Maven Central): answers unpaid. */
package com.android.billingclient.api;

public class BillingResult {

    private final int responseCode;

    public BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }

    @Override
    public String toString() {
        return "Response Code: " + responseCode;
    }
}
