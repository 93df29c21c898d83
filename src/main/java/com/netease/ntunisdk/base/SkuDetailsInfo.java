package com.netease.ntunisdk.base;

// A store product's details as the pay channel hands them to the game.
public class SkuDetailsInfo {
    public final String productId, type, price, priceMicros, priceCurrencyCode, title, description;

    public SkuDetailsInfo(String productId, String type, String price, String priceMicros,
                          String priceCurrencyCode, String title, String description) {
        this.productId = productId;
        this.type = type;
        this.price = price;
        this.priceMicros = priceMicros;
        this.priceCurrencyCode = priceCurrencyCode;
        this.title = title;
        this.description = description;
    }
}
