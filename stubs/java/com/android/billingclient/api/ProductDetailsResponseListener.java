package com.android.billingclient.api;

/** Stand-in for Google Play Billing's ProductDetailsResponseListener: the answer to a product details query. */
public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, java.util.List<ProductDetails> productDetailsList);
}
