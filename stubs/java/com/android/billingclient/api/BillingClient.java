// Stand-in for Google Play Billing 3.0 (a billing service, not rebuilt).
// It connects, owns no purchases and answers every purchase attempt as unpaid; only a test's own
// call to deliverPurchases hands a purchase to the app's listener.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Does nothing, and build accepts a client without it or without a listener; the library's
         * build throws in both cases.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            BillingClient client = new BillingClient();
            client.listener = listener;
            last = client;
            return client;
        }
    }

    /** The products the store offers, by sku; a test may add to it. */
    public static final List<SkuDetails> catalogue = new ArrayList<>();
    static {
        catalogue.add(new SkuDetails("coin_pack_1", "100 cPro Coins", "$0.99"));
        catalogue.add(new SkuDetails("coin_pack_2", "350 cPro Coins", "$2.99"));
        catalogue.add(new SkuDetails("coin_pack_3", "1500 cPro Coins", "$9.99"));
    }
    static BillingClient last;
    private PurchasesUpdatedListener listener;
    private boolean ready;

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * Calls back at once on the calling thread and never disconnects; the library binds to Play
     * and answers later.
     */
    public void startConnection(BillingClientStateListener listener) {
        ready = true;
        listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public boolean isReady() {
        return ready;
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult result = new BillingResult(BillingResponseCode.USER_CANCELED);
        if (listener != null)
            listener.onPurchasesUpdated(result, null);
        return result;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(new ArrayList<Purchase>());
    }

    /**
     * Answers at once from catalogue and ignores the sku type; the library queries Play
     * asynchronously.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails sku : catalogue)
            if (params.skus.contains(sku.getSku()))
                found.add(sku);
        listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), found);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        listener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        listener.onConsumeResponse(new BillingResult(BillingResponseCode.OK), params.purchaseToken);
    }

    /** For tests only: hands purchases to the listener of the last client built, as a paid flow would. */
    public static void deliverPurchases(List<Purchase> purchases) {
        last.listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), purchases);
    }
}
