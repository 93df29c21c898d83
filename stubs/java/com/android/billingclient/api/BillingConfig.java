package com.android.billingclient.api;

/** Stand-in for Google Play Billing's BillingConfig: the billing country of the Play account. */
public final class BillingConfig {
    private final String countryCode;

    BillingConfig(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCountryCode() {
        return countryCode;
    }
}
