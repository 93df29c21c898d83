package com.android.billingclient.api;

/** Stand-in for Google Play Billing's SkuDetails (the older product query): a catalogue product and its price. */
public final class SkuDetails {
    private final PlayStore.Product product;

    SkuDetails(PlayStore.Product product) {
        this.product = product;
    }

    public String getSku() {
        return product.id;
    }

    public String getType() {
        return product.type;
    }

    public String getPrice() {
        return product.formattedPrice;
    }

    public long getPriceAmountMicros() {
        return product.priceMicros;
    }

    public String getPriceCurrencyCode() {
        return product.currency;
    }

    public String getTitle() {
        return product.title;
    }

    /**
     * The title stands in for the description here; Play Billing gives the product's own
     * description.
     */
    public String getDescription() {
        return product.title;
    }

    @Override
    public String toString() {
        return "SkuDetails{sku='" + product.id + "', type='" + product.type + "', price='" + product.formattedPrice + "'}";
    }
}
