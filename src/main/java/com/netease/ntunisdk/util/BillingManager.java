/*
 * Wraps one Google Play BillingClient per instance. The constructor builds the client with this
 * object as its purchases listener and starts the connection straight away, so the setup result
 * arrives later and is kept as a response code. Queries, purchase flows, acknowledgements and
 * consumptions go straight to the client. Each asynchronous answer goes to the one
 * BillingUpdatesListener given at construction, and the results of a launched purchase flow come
 * back through onPurchasesUpdated rather than from the launch call. destroy ends the connection.
 */
package com.netease.ntunisdk.util;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingConfigResponseListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.netease.ntunisdk.base.UniSdkUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Drives the Google Play BillingClient for SdkGoogleplay: it connects at construction, runs the product
 * queries and purchase flows, lists the owned purchases, and consumes or acknowledges them; the answers
 * reach SdkGoogleplay through {@link BillingUpdatesListener}.
 */
public class BillingManager implements PurchasesUpdatedListener {
    private static final String TAG = "UniSDK BillingManager";

    /**
     * Receives every asynchronous answer the manager passes on; each method is called from one of
     * the BillingClient listeners set up in this class.
     */
    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished();

        /**
         * The token comes first here, while the client's consume callback gives it second;
         * consumeAsync swaps the order when it forwards.
         */
        void onConsumeFinished(String token, BillingResult result);

        void onAcknowledgePurchaseFinished(String token, BillingResult result);

        /**
         * Gets the client's values unchanged, so whatever list the client hands over, null
         * included, reaches the implementation as is.
         */
        void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);

        /**
         * When both queries succeed, inventory holds the in-app purchases followed by the
         * subscriptions; see queryPurchasesAsync for the cases where it holds less.
         */
        void onQueryPurchasesAsyncFinished(BillingResult result, List<Purchase> inventory);
    }

    private final Activity mActivity;
    private final BillingUpdatesListener mBillingUpdatesListener;
    private final BillingClient mBillingClient;
    /**
     * Starts as SERVICE_DISCONNECTED, so a caller that checks before setup has finished sees no
     * connection; only the setup callback writes it afterwards.
     */
    private int mBillingClientResponseCode = BillingClient.BillingResponseCode.SERVICE_DISCONNECTED;

    public BillingManager(Activity activity, final BillingUpdatesListener updatesListener) {
        mActivity = activity;
        mBillingUpdatesListener = updatesListener;
        // Registering this object as the listener sends every purchase-flow result to
        // onPurchasesUpdated below.
        mBillingClient = BillingClient.newBuilder(activity).setListener(this).build();

        UniSdkUtils.d(TAG, "Starting setup.");
        // The connection starts at once and nothing here queues work, so a query issued before
        // onBillingSetupFinished runs reaches the client in whatever state it is in.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                UniSdkUtils.d(TAG, "Setup finished. " + billingResult);
                // The code is stored before the listener is told, so a listener that reads
                // getBillingClientResponseCode inside onBillingClientSetupFinished sees the new
                // value. The listener is called whether setup succeeded or not.
                mBillingClientResponseCode = billingResult.getResponseCode();
                mBillingUpdatesListener.onBillingClientSetupFinished();
            }
        });
    }

    public int getBillingClientResponseCode() {
        return mBillingClientResponseCode;
    }

    public boolean isFeatureSupported(String feature) {
        // Only OK counts as supported; any other response code gives false.
        return mBillingClient.isFeatureSupported(feature).getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    public boolean areProductDetailsSupported() {
        return isFeatureSupported("fff");
    }

    public void queryProductDetailsAsync(String itemType, List<String> productIds, ProductDetailsResponseListener listener) {
        mBillingClient.queryProductDetailsAsync(itemType, productIds, listener);
    }

    public void querySkuDetailsAsync(String itemType, List<String> skus, SkuDetailsResponseListener listener) {
        mBillingClient.querySkuDetailsAsync(itemType, skus, listener);
    }

    /** Launches the purchase flow of a product; the uid and the order id ride along as the purchase's account and profile ids. */
    public void initiatePurchaseFlow(int displayCustomPrice, String uid, String orderId, ProductDetails productDetails, int offerIndex) {
        UniSdkUtils.d(TAG, "initiatePurchaseFlow " + productDetails.getProductId() + ", offer " + offerIndex + ", displayCustomPrice " + displayCustomPrice);
        // The launch result is only logged and nothing is returned to the caller; the outcome of
        // the purchase arrives later through onPurchasesUpdated.
        BillingResult result = mBillingClient.launchBillingFlow(mActivity, productDetails.getProductId(), uid, orderId);
        UniSdkUtils.d(TAG, "launchBillingFlow: " + result);
    }

    /**
     * Same flow for the older SkuDetails type, keyed by the SKU string instead of the product id.
     */
    public void initiatePurchaseFlow(int displayCustomPrice, String uid, String orderId, SkuDetails skuDetails) {
        UniSdkUtils.d(TAG, "initiatePurchaseFlow " + skuDetails.getSku() + ", displayCustomPrice " + displayCustomPrice);
        BillingResult result = mBillingClient.launchBillingFlow(mActivity, skuDetails.getSku(), uid, orderId);
        UniSdkUtils.d(TAG, "launchBillingFlow: " + result);
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        mBillingUpdatesListener.onPurchasesUpdated(billingResult, purchases);
    }

    /** Lists the owned in-app products, then the subscriptions, and hands both over together. */
    public void queryPurchasesAsync() {
        // In-app purchases are queried first. If that query fails, its result and list go out at
        // once and the subscription query never runs.
        mBillingClient.queryPurchasesAsync(BillingClient.ProductType.INAPP, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(final BillingResult inappResult, final List<Purchase> inapps) {
                if (inappResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    mBillingUpdatesListener.onQueryPurchasesAsyncFinished(inappResult, inapps);
                    return;
                }
                mBillingClient.queryPurchasesAsync(BillingClient.ProductType.SUBS, new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult subsResult, List<Purchase> subs) {
                        // Copying the in-app list first keeps in-app purchases ahead of
                        // subscriptions: 2 in-app purchases and 1 subscription give a list of 3
                        // with the subscription last. A failed subscription query is only logged,
                        // and the in-app purchases are passed on alone.
                        List<Purchase> all = new ArrayList<>(inapps);
                        if (subsResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            all.addAll(subs);
                        } else {
                            UniSdkUtils.d(TAG, "query subscriptions: " + subsResult);
                        }
                        // The in-app result is the one reported even when the subscription query
                        // failed, so an OK here does not prove that subscriptions were read.
                        mBillingUpdatesListener.onQueryPurchasesAsyncFinished(inappResult, all);
                    }
                });
            }
        });
    }

    public void getBillingConfigAsync(BillingConfigResponseListener listener) {
        mBillingClient.getBillingConfigAsync(listener);
    }

    public void acknowledgePurchase(final String purchaseToken, String developerPayload) {
        UniSdkUtils.d(TAG, "acknowledgePurchase, order " + developerPayload);
        // The token is final so the callback can tell the listener which purchase the answer
        // belongs to; the developer payload is only logged.
        mBillingClient.acknowledgePurchase(purchaseToken, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                mBillingUpdatesListener.onAcknowledgePurchaseFinished(purchaseToken, billingResult);
            }
        });
    }

    public void consumeAsync(String purchaseToken, String developerPayload) {
        UniSdkUtils.d(TAG, "consumeAsync, order " + developerPayload);
        mBillingClient.consumeAsync(purchaseToken, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String token) {
                // Passes on the token the client returns with its answer, not the one given to
                // consumeAsync.
                mBillingUpdatesListener.onConsumeFinished(token, billingResult);
            }
        });
    }

    public void destroy() {
        UniSdkUtils.d(TAG, "Destroying the manager.");
        // Ends the client's connection; mBillingClientResponseCode is left as it was.
        mBillingClient.endConnection();
    }
}
