// Stand-in for Google Play Billing 3.0 (a billing service, not rebuilt).
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    public static class PurchasesResult {
        private final List<Purchase> purchases;

        public PurchasesResult(List<Purchase> purchases) {
            this.purchases = purchases;
        }

        public List<Purchase> getPurchasesList() {
            return purchases;
        }
    }

    private final String orderId, sku, purchaseToken;
    private final int purchaseState;
    private final long purchaseTime;
    private final boolean acknowledged;

    /**
     * Takes the fields directly, where the library builds a Purchase from the purchase JSON and
     * its signature.
     */
    public Purchase(String orderId, String sku, String purchaseToken, int purchaseState, long purchaseTime, boolean acknowledged) {
        this.orderId = orderId;
        this.sku = sku;
        this.purchaseToken = purchaseToken;
        this.purchaseState = purchaseState;
        this.purchaseTime = purchaseTime;
        this.acknowledged = acknowledged;
    }

    public String getOrderId() { return orderId; }
    public int getPurchaseState() { return purchaseState; }
    public long getPurchaseTime() { return purchaseTime; }
    public String getPurchaseToken() { return purchaseToken; }
    public String getSku() { return sku; }
    public boolean isAcknowledged() { return acknowledged; }
}
