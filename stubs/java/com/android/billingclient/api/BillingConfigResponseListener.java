package com.android.billingclient.api;

/** Stand-in for Google Play Billing's BillingConfigResponseListener: the answer to the billing country. */
public interface BillingConfigResponseListener {
    void onBillingConfigResponse(BillingResult billingResult, BillingConfig billingConfig);
}
