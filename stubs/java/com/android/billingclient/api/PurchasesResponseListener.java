package com.android.billingclient.api;

/** Stand-in for Google Play Billing's PurchasesResponseListener: the answer to an owned-purchases query. */
public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, java.util.List<Purchase> purchases);
}
