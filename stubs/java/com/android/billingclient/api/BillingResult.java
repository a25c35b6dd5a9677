// Stand-in for Google Play Billing 3.0 (a billing service, not rebuilt).
package com.android.billingclient.api;

/**
 * Holds only a code; the library's result also has a debug message.
 */
public class BillingResult {
    private final int responseCode;

    public BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
