package com.android.billingclient.api;

/** Stand-in for Google Play Billing's SkuDetailsResponseListener: the answer to a sku details query. */
public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, java.util.List<SkuDetails> skuDetailsList);
}
