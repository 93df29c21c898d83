package com.android.billingclient.api;

/** Stand-in for Google Play Billing's PurchasesUpdatedListener: the answer to purchase flows. */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, java.util.List<Purchase> purchases);
}
