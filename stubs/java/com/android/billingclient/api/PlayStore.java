package com.android.billingclient.api;

import android.util.Base64;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Google Play Store's billing service that the BillingClient stand-in talks to: its product
 * catalogue, the purchases the Play account owns and the account's billing country. It answers unpaid: the
 * catalogue starts empty and a purchase flow ends cancelled by the user unless a test's own call sets
 * {@link #userPays}, the products ({@link #addProduct}) or the purchases ({@link #addPurchase}).
 */
public final class PlayStore {
    /** What the billing connection's setup answers (a BillingResponseCode). */
    public static int setupResponse;
    /** Whether the user completes the purchase flows that the app launches. */
    public static boolean userPays;
    /** The Play account's billing country; null answers an error. */
    public static String countryCode;

    static final Map<String, Product> catalogue = new LinkedHashMap<>();
    static final List<Purchase> owned = new ArrayList<>();
    static String packageName = "";
    private static int orders;

    static {
        reset();
    }

    private PlayStore() {}

    public static void reset() {
        setupResponse = BillingClient.BillingResponseCode.OK;
        userPays = false;
        countryCode = "US";
        catalogue.clear();
        owned.clear();
    }

    /** Puts a product (type "inapp" or "subs", a subscription renews monthly) in the catalogue. */
    public static void addProduct(String id, String type, String title, String formattedPrice, long priceMicros, String currency) {
        catalogue.put(id, new Product(id, type, title, formattedPrice, priceMicros, currency));
    }

    /** Records a purchase of a product by the Play account, as a purchase flow or a redeemed code does. */
    public static Purchase addPurchase(String productId, String obfuscatedAccountId, String obfuscatedProfileId) {
        try {
            Product product = catalogue.get(productId);
            JSONObject json = new JSONObject();
            json.put("orderId", "GPA.0000-0000-0000-" + (++orders));
            json.put("packageName", packageName);
            json.put("productId", productId);
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", 0);
            json.put("purchaseToken", UUID.randomUUID().toString());
            json.putOpt("obfuscatedAccountId", obfuscatedAccountId);
            json.putOpt("obfuscatedProfileId", obfuscatedProfileId);
            json.put("acknowledged", false);
            json.put("autoRenewing", product != null && BillingClient.ProductType.SUBS.equals(product.type));
            Purchase purchase = sign(json);
            owned.add(purchase);
            return purchase;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The purchases the Play account owns (consumed ones are gone). */
    public static List<Purchase> getPurchases() {
        return new ArrayList<>(owned);
    }

    static Purchase find(String purchaseToken) {
        for (Purchase p : owned) {
            if (p.getPurchaseToken().equals(purchaseToken)) {
                return p;
            }
        }
        return null;
    }

    static Purchase acknowledge(Purchase p) throws JSONException {
        JSONObject json = new JSONObject(p.getOriginalJson());
        json.put("acknowledged", true);
        Purchase acknowledged = sign(json);
        owned.set(owned.indexOf(p), acknowledged);
        return acknowledged;
    }

    static String typeOf(Purchase p) {
        Product product = catalogue.get(p.getProducts().get(0));
        return product == null ? BillingClient.ProductType.INAPP : product.type;
    }

    private static Purchase sign(JSONObject json) throws JSONException {
        String data = json.toString();
        try {
            // not Google's RSA signature: a digest of the purchase data stands in for it
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data.getBytes("UTF-8"));
            return new Purchase(data, Base64.encodeToString(digest, Base64.NO_WRAP));
        } catch (Exception e) {
            throw new JSONException(e.toString());
        }
    }

    static final class Product {
        final String id;
        final String type;
        final String title;
        final String formattedPrice;
        final long priceMicros;
        final String currency;

        Product(String id, String type, String title, String formattedPrice, long priceMicros, String currency) {
            this.id = id;
            this.type = type;
            this.title = title;
            this.formattedPrice = formattedPrice;
            this.priceMicros = priceMicros;
            this.currency = currency;
        }
    }
}
