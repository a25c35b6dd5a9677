// Stand-in for Google Play Billing 3.0 (a billing service, not rebuilt).
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku, description, price;

    /**
     * Fields are given directly; the library parses SkuDetails from JSON.
     */
    public SkuDetails(String sku, String description, String price) {
        this.sku = sku;
        this.description = description;
        this.price = price;
    }

    public String getDescription() { return description; }
    public String getPrice() { return price; }
    public String getSku() { return sku; }
}
