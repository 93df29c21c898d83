package com.android.billingclient.api;

/** Stand-in for Google Play Billing's BillingClientStateListener: the answer to the billing connection's setup. */
public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);
}
