/*
 * Imitates the billing client against the static PlayStore state: each call reads or changes
 * PlayStore at once and posts only the answer to the main looper. launchBillingFlow,
 * acknowledgePurchase and consumeAsync take product ids and tokens as plain arguments, where the
 * library takes params objects.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play Billing's BillingClient: the app's connection to the Play Store's billing service,
 * here the {@link PlayStore} stand-in. Like the real client it answers on the main thread, after the call.
 */
public class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Builds without the library's check: the library's build throws unless pending purchases
         * were enabled and a listener was set.
         */
        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean ready;

    BillingClient(Context context, PurchasesUpdatedListener listener) {
        PlayStore.packageName = context.getPackageName();
        this.purchasesUpdatedListener = listener;
    }

    public void startConnection(final BillingClientStateListener listener) {
        handler.post(() -> {
            ready = PlayStore.setupResponse == BillingResponseCode.OK;
            listener.onBillingSetupFinished(result(PlayStore.setupResponse));
        });
    }

    public void endConnection() {
        ready = false;
    }

    /** Every feature is supported once connected. */
    public BillingResult isFeatureSupported(String feature) {
        return result(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
    }

    public void queryProductDetailsAsync(String productType, List<String> productIds, final ProductDetailsResponseListener listener) {
        final List<ProductDetails> found = new ArrayList<>();
        for (PlayStore.Product p : products(productType, productIds)) {
            found.add(new ProductDetails(p));
        }
        final BillingResult result = result(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
        handler.post(() -> listener.onProductDetailsResponse(result, found));
    }

    public void querySkuDetailsAsync(String skuType, List<String> skus, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> found = new ArrayList<>();
        for (PlayStore.Product p : products(skuType, skus)) {
            found.add(new SkuDetails(p));
        }
        final BillingResult result = result(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
        handler.post(() -> listener.onSkuDetailsResponse(result, found));
    }

    /**
     * Shows the purchase screen of a catalogue product; the user pays only when {@link PlayStore#userPays},
     * else cancels. The outcome reaches the PurchasesUpdatedListener.
     */
    public BillingResult launchBillingFlow(Activity activity, String productId, String obfuscatedAccountId, String obfuscatedProfileId) {
        // The activity is ignored and no screen is shown; the purchase is recorded at once,
        // depending only on PlayStore.userPays.
        PlayStore.Product product = PlayStore.catalogue.get(productId);
        int code = BillingResponseCode.OK;
        if (!ready) {
            code = BillingResponseCode.SERVICE_DISCONNECTED;
        } else if (product == null) {
            code = BillingResponseCode.ITEM_UNAVAILABLE;
        } else if (owns(product)) {
            code = BillingResponseCode.ITEM_ALREADY_OWNED;
        } else if (!PlayStore.userPays) {
            code = BillingResponseCode.USER_CANCELED;
        }
        final BillingResult flowResult = result(code);
        final List<Purchase> bought = new ArrayList<>();
        if (code == BillingResponseCode.OK) {
            bought.add(PlayStore.addPurchase(productId, obfuscatedAccountId, obfuscatedProfileId));
        }
        handler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(flowResult, bought.isEmpty() ? null : bought));
        return code == BillingResponseCode.USER_CANCELED ? result(BillingResponseCode.OK) : flowResult;
    }

    public void queryPurchasesAsync(String productType, final PurchasesResponseListener listener) {
        final List<Purchase> found = new ArrayList<>();
        for (Purchase p : PlayStore.owned) {
            if (PlayStore.typeOf(p).equals(productType)) {
                found.add(p);
            }
        }
        final BillingResult result = result(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
        handler.post(() -> listener.onQueryPurchasesResponse(result, found));
    }

    public void getBillingConfigAsync(final BillingConfigResponseListener listener) {
        final boolean known = ready && PlayStore.countryCode != null;
        final BillingConfig config = known ? new BillingConfig(PlayStore.countryCode) : null;
        final BillingResult result = result(known ? BillingResponseCode.OK
                : ready ? BillingResponseCode.ERROR : BillingResponseCode.SERVICE_DISCONNECTED);
        handler.post(() -> listener.onBillingConfigResponse(result, config));
    }

    public void acknowledgePurchase(String purchaseToken, final AcknowledgePurchaseResponseListener listener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        Purchase p = PlayStore.find(purchaseToken);
        if (!ready) {
            code = BillingResponseCode.SERVICE_DISCONNECTED;
        } else if (p != null) {
            try {
                PlayStore.acknowledge(p);
                code = BillingResponseCode.OK;
            } catch (Exception e) {
                code = BillingResponseCode.ERROR;
            }
        }
        final BillingResult result = result(code);
        handler.post(() -> listener.onAcknowledgePurchaseResponse(result));
    }

    public void consumeAsync(final String purchaseToken, final ConsumeResponseListener listener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        Purchase p = PlayStore.find(purchaseToken);
        if (!ready) {
            code = BillingResponseCode.SERVICE_DISCONNECTED;
        } else if (p != null) {
            PlayStore.owned.remove(p);
            code = BillingResponseCode.OK;
        }
        final BillingResult result = result(code);
        handler.post(() -> listener.onConsumeResponse(result, purchaseToken));
    }

    private List<PlayStore.Product> products(String type, List<String> ids) {
        List<PlayStore.Product> found = new ArrayList<>();
        for (String id : ids) {
            PlayStore.Product p = PlayStore.catalogue.get(id);
            if (ready && p != null && p.type.equals(type)) {
                found.add(p);
            }
        }
        return found;
    }

    private static boolean owns(PlayStore.Product product) {
        for (Purchase p : PlayStore.owned) {
            if (p.getProducts().contains(product.id)) {
                return true;
            }
        }
        return false;
    }

    private static BillingResult result(int code) {
        return new BillingResult(code, code == BillingResponseCode.OK ? "" : "billing response " + code);
    }
}
