/*
 * Adapts Google Play Billing to the SdkBase payment interface. checkOrder resolves the store
 * product id, fetches and caches ProductDetails or the older SkuDetails, and starts the purchase
 * flow. The BillingUpdatesListener callbacks then turn finished purchases into OrderInfo results
 * that go to checkOrderDone. Purchases and pending orders are kept in two lists that are
 * serialized to app-private files after each change, and they are matched to each other by
 * comparing order ids with a purchase's developer payload. No billing work runs until
 * onBillingClientSetupFinished sets initRes, and most steps write a JSON trace through
 * saveClientLog.
 */
package com.netease.ntunisdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import com.android.billingclient.api.BillingConfig;
import com.android.billingclient.api.BillingConfigResponseListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.netease.ntunisdk.base.GamerInterface;
import com.netease.ntunisdk.base.JfGas;
import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.SkuDetailsInfo;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.util.BillingManager;
import com.netease.ntunisdk.util.Count;
import com.netease.ntunisdk.util.GoogleplayCode;
import com.netease.ntunisdk.util.Purchase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds all billing state for one activity context. BillingManager gets this object as its
 * listener, so setup, purchase, query, consume and acknowledge results all arrive through the
 * overrides near the end of the class and act on the same fields.
 */
public class SdkGoogleplay extends SdkBase implements BillingManager.BillingUpdatesListener {

    private static final String TAG = "UniSDK Googleplay";
    /**
     * Returned by both getSDKVersion and getUniSDKVersion.
     */
    private static final String SDK_VERSION = "6.2.0";
    /**
     * Returned by getChannel. It is the key under which sdkPids, channelGoodsTypes and registered
     * product lists hold this store's entries, and extendFuncCallFormat compares incoming channels
     * with it.
     */
    private static final String CHANNEL = "google_play";

    /**
     * Created in init and used by every billing call. exit destroys it, and uploadFeaturesInfo and
     * getBillingConfigAsync test it for null before use.
     */
    private BillingManager mBillingManager;

    /**
     * The order most recently passed to checkOrder. onPurchasesUpdated uses it for logging and
     * reports it as the failed order on a non-zero result, creating a generic order when none was
     * set.
     */
    private OrderInfo mCheckOrderInfo;

    /**
     * Caches SkuDetails by product id from the older query path. checkOrder skips a query when the
     * pay code is present here. checkCurrency and the Jf maps read it after productDetailsMap, so
     * its values win when both maps hold an id.
     */
    private Map<String, SkuDetails> skuDetailsMap = new HashMap<>();
    /**
     * Caches ProductDetails by product id and is filled by every product-details query. checkOrder
     * and checkCurrency read it before making any network call.
     */
    private Map<String, ProductDetails> productDetailsMap = new HashMap<>();
    /**
     * Purchases received from the store and not yet removed by consume. writeObject mirrors it to
     * the SdkGoogleplayPurchaseOrder file, init reloads it, and toUniPurchase checks it to drop
     * duplicates.
     */
    private List<Purchase> purchaseList = new ArrayList<>();
    /**
     * Orders started by checkOrder, persisted in SdkGoogleplayOrderInfo. A purchase that arrives
     * later, even after a restart, recovers the order's user data and ids by matching its
     * developer payload with getOrderId.
     */
    private List<OrderInfo> orderInfoList = new ArrayList<>();
    /**
     * Set only by onBillingClientSetupFinished, to true when the billing client reports code 0.
     * While it is false, checkOrder, both query paths, consume and the Jf maps refuse to work and
     * log or show the not-supported tip.
     */
    private boolean initRes = false;
    /**
     * Sent as order_type in both Jf maps. checkOrder and consume set it to 0, and
     * giftcardGas3CreateOrder sets it to 2.
     */
    private int orderType = 0;
    /**
     * Prop key read by checkOrder with default 0. Its value is passed unchanged as the first
     * argument of every initiatePurchaseFlow call.
     */
    private static final String DISPLAY_CUSTOM_PRICE = "DISPLAY_CUSTOM_PRICE";
    /**
     * Prop key that switches on checkCurrency only when its value equals 1. Any other value,
     * including the default 0, lets every order pass.
     */
    private static final String ENABLE_CHECK_CURRENCY = "ENABLE_CHECK_CURRENCY";

    /**
     * Sets the INNER_MODE_SECOND_CHANNEL prop to 1 at construction, before init runs.
     */
    public SdkGoogleplay(Context ctx) {
        super(ctx);
        setPropInt("INNER_MODE_SECOND_CHANNEL", 1);
    }

    /**
     * Advertises FEATURE_HAS_QUERYSKUDETAILS, creates the billing manager with this object as
     * listener, and reloads both persisted lists. myCtx must be an Activity, or the cast throws
     * ClassCastException. finishInit(2) is called at once, so the caller hears that init is done
     * before billing setup completes, while initRes is still false.
     */
    @Override
    public void init(final OnFinishInitListener listener) {
        UniSdkUtils.i(TAG, "init");

        setPropInt("FEATURE_HAS_QUERYSKUDETAILS", 1);

        mBillingManager = new BillingManager((Activity) myCtx, this);
        // Both reads replace the field lists outright. Each returns an empty list when its file is
        // missing or cannot be read, so a first run starts with no stored purchases or orders.
        purchaseList = readObject();
        orderInfoList = readObjectOrderInfo();
        listener.finishInit(2);
    }

    @Override
    public void sdkOnResume() {
        UniSdkUtils.d(TAG, "sdkOnResume");
    }

    @Override
    public void sdkOnPause() {
        UniSdkUtils.d(TAG, "sdkOnPause");
    }

    /**
     * Login involves no account service. It stores fixed UIN and SESSION strings, sets LOGIN_STAT
     * to 1 and reports loginDone(0), so the two getters below return those strings once hasLogin
     * is true.
     */
    @Override
    public void login() {

        setPropStr("UIN", "GoogleplayUid");
        setPropStr("SESSION", "GoogleplaySession");

        setPropInt("LOGIN_STAT", 1);
        loginDone(0);
    }

    /**
     * Returns the stored SESSION only when hasLogin is true, and otherwise the literal not_login.
     */
    @Override
    public String getLoginSession() {
        String loginSession;

        if (hasLogin()) {
            loginSession = getPropStr("SESSION");
        } else {
            loginSession = "not_login";
        }

        return loginSession;
    }

    /**
     * Returns the stored UIN when hasLogin is true, and an empty string otherwise.
     */
    @Override
    public String getLoginUid() {
        String uid;

        if (hasLogin()) {
            uid = getPropStr("UIN");
        } else {
            uid = "";
        }
        return uid;
    }

    /**
     * Chooses the store id for an order: the non-empty sdkPids entry under google_play, or else
     * the order's own product id. For example, sdkPids {google_play: p1} with productId gold gives
     * p1, and with no entry it gives gold. The sdkPids map must be non-null here, because get is
     * called on it directly.
     */
    private String getPayCode(OrderInfo info) {
        String payCode;
        Map<String, String> sdkPids = info.getSdkPids();

        String pidByChannel = sdkPids.get(getChannel());
        if (TextUtils.isEmpty(pidByChannel)) {
            payCode = info.getProductId();
        } else {
            payCode = pidByChannel;
        }

        return payCode;
    }

    /**
     * Maps the order's google_play goods type to a billing item type: any value other than 7, or a
     * missing map or key, gives inapp. onPurchasesUpdated and subGiftcard use the result to choose
     * between consuming and acknowledging a purchase.
     */
    private String getItemType(OrderInfo info) {
        int type = 0;

        if (info.getChannelGoodsTypes() != null && info.getChannelGoodsTypes().containsKey(getChannel())) {
            // The cast assumes the map holds an Integer under this key. A value of another type
            // throws ClassCastException.
            type = (Integer) info.getChannelGoodsTypes().get(getChannel());
        }
        UniSdkUtils.d(TAG, "getItemType, type:" + type);

        String t = "inapp";
        // goods type 7 marks a subscription
        if (7 == type) {
            t = "subs";
        }
        return t;
    }

    /**
     * Starts a purchase for one order. Without initRes it fails at once with status 3 and a toast.
     * Otherwise it checks the currency against the cached details and records the order in
     * orderInfoList and on disk. It then either launches the purchase flow from cached details, or
     * queries the single pay code first and launches from the callback. The final result reaches
     * the game through onPurchasesUpdated, or through checkOrderDone here on the early failure
     * paths.
     */
    @Override
    public void checkOrder(final OrderInfo orderInfo) {
        UniSdkUtils.i(TAG, "checkOrder");

        // Read once here and captured by the query callbacks below, so changing the prop while a
        // query is running does not affect that order.
        int displayCustomPrice = SdkMgr.getInst().getPropInt(DISPLAY_CUSTOM_PRICE, 0);
        UniSdkUtils.d(TAG, " displayCustomPrice: " + displayCustomPrice);

        String payCode = getPayCode(orderInfo);

        if (initRes) {
            int goodsType = 0;

            if (orderInfo.getChannelGoodsTypes() != null && orderInfo.getChannelGoodsTypes().containsKey(getChannel())) {
                goodsType = (Integer) orderInfo.getChannelGoodsTypes().get(getChannel());
            }
            UniSdkUtils.d(TAG, "google play checkorder, paycode:" + payCode + ",type:" + goodsType);
            JSONObject extraJson = new JSONObject();

            // checkCurrency
            String itemType = 7 == goodsType ? "subs" : "inapp";
            // This first check only sees details that are already cached. For a pay code never
            // queried the currency is empty and checkCurrency returns true, so the check is
            // repeated inside the query callbacks once the details are cached.
            if (!checkCurrency(orderInfo, payCode, itemType)) {
                try {
                    extraJson.putOpt("step", "Check_start");
                    extraJson.putOpt("func", "checkOrder");
                    extraJson.putOpt("payCode", payCode);
                    extraJson.put("res_code", 400);
                } catch (JSONException e) {
                    UniSdkUtils.d(TAG, "extraJson:" + e.getMessage());
                }
                // A rejected order ends with status 9 and is reported right away. It is never
                // added to orderInfoList in this case.
                orderInfo.setOrderStatus(9);
                orderInfo.setOrderErrReason("unsupported currency type");
                saveClientLog(orderInfo, extraJson.toString());
                checkOrderDone(orderInfo);
                return;
            }
            try {
                extraJson.putOpt("step", "Check_start");
                extraJson.putOpt("func", "checkOrder");
                extraJson.putOpt("payCode", payCode);
                extraJson.put("res_code", 200);
            } catch (JSONException e) {
                UniSdkUtils.d(TAG, "extraJson:" + e.getMessage());
            }
            saveClientLog(orderInfo, extraJson.toString());
            // The order is saved before the purchase flow starts. That way onPurchasesUpdated, or
            // a later session, can find it by order id and copy its user data onto the resulting
            // purchase.
            orderInfoList.add(orderInfo);
            writeObjectOrderInfo();
            // A new purchase resets orderType to 0, replacing a 2 left by a gift card order.
            // mCheckOrderInfo is pointed at this order for failure reporting.
            orderType = 0;
            mCheckOrderInfo = orderInfo;

            // The account passed to the purchase flow is the USERINFO_UID prop, unless the order
            // carries a non-empty user name, which then takes its place.
            String uid = SdkMgr.getInst().getPropStr("USERINFO_UID");
            if (!TextUtils.isEmpty(orderInfo.getUserName())) {
                uid = orderInfo.getUserName();
            }

            // Uses the ProductDetails API unless the DISABLE_PRODUCT_DETAILS feature is set or the
            // manager reports the API unsupported; otherwise the SkuDetails branch below runs.
            // Both branches log the same steps with the same res_code values.
            if (!hasDisableProductDetails() && mBillingManager.areProductDetailsSupported()) {
                if (productDetailsMap.containsKey(payCode)) {
                    UniSdkUtils.d(TAG, "productDetailsMap has contain " + payCode);

                    ProductDetails productDetail = productDetailsMap.get(payCode);

                    // On a cache hit the purchase flow starts without any query, and only the
                    // UseCachedProductInfo step is logged afterwards.
                    mBillingManager.initiatePurchaseFlow(displayCustomPrice, uid, orderInfo.getOrderId(), productDetail, 0);
                    try {
                        extraJson.putOpt("step", "UseCachedProductInfo");
                        extraJson.putOpt("func", "checkOrder");
                        extraJson.putOpt("payCode", payCode);
                        extraJson.put("res_code", 200);
                    } catch (JSONException e) {
                        UniSdkUtils.d(TAG, "extraJson:" + e.getMessage());
                    }
                    saveClientLog(orderInfo, extraJson.toString());
                } else {
                    UniSdkUtils.d(TAG, "productDetailsMap not contain " + payCode);


                    // The query asks for this one id only. The response fills productDetailsMap,
                    // so a later checkOrder for the same pay code takes the cache path.
                    List<String> ids = new ArrayList<>();
                    ids.add(payCode);

                    try {
                        extraJson.putOpt("step", "GetProductInfo");
                        extraJson.putOpt("func", "checkOrder");
                        extraJson.putOpt("payCode", payCode);
                        extraJson.put("res_code", 100);
                    } catch (JSONException e) {
                        UniSdkUtils.d(TAG, "extraJson:" + e.getMessage());
                    }
                    saveClientLog(orderInfo, extraJson.toString());

                    String t = "inapp";
                    if (7 == goodsType) {
                        t = "subs";
                    }
                    UniSdkUtils.d(TAG, "itemType:" + t);
                    // count.plusTimes runs on every call of the listener, and the total is written
                    // as callback_times, so the log shows how many times this listener ran for the
                    // order.
                    final Count count = new Count();
                    mBillingManager.queryProductDetailsAsync(t, ids, new ProductDetailsResponseListener() {
                        @Override
                        public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                            // Status is reset to 0 at the start of every response, before the
                            // outcome is decided. extraJson is the same object as in checkOrder,
                            // so keys such as raw_code stay on later log entries until they are
                            // overwritten.
                            orderInfo.setOrderStatus(0);
                            count.plusTimes();

                            UniSdkUtils.d(TAG, "responseCode:" + billingResult.getResponseCode());

                            // The uid is recomputed with the same rule as in checkOrder, using the
                            // prop value at response time.
                            String uid = SdkMgr.getInst().getPropStr("USERINFO_UID");
                            if (!TextUtils.isEmpty(orderInfo.getUserName())) {
                                uid = orderInfo.getUserName();
                            }

                            if (productDetailsList != null && !productDetailsList.isEmpty()) {
                                UniSdkUtils.d(TAG, "ProductDetails list size:" + productDetailsList.size());
                                try {
                                    extraJson.putOpt("step", "GetProductInfo");
                                    extraJson.putOpt("func", "ProductDetailsResponseListener.onProductDetailsResponse");
                                    extraJson.putOpt("raw_code", billingResult.getResponseCode());
                                    extraJson.putOpt("raw_msg", billingResult.getDebugMessage());
                                    extraJson.putOpt("payCode", payCode);
                                    extraJson.putOpt("callback_times", count.getTimes());
                                    extraJson.put("res_code", 200);
                                } catch (JSONException e) {
                                    UniSdkUtils.d(TAG, "extraJson:" + e.getMessage());
                                }
                                saveClientLog(orderInfo, extraJson.toString());

                                for (ProductDetails productDetail : productDetailsList) {
                                    UniSdkUtils.d(TAG, productDetail.toString());
                                }

                                ProductDetails productDetail = null;
                                // Matches the pay code ignoring case and caches only the first
                                // match. Other ids in the response are logged but not cached on
                                // this path.
                                for (ProductDetails sd : productDetailsList) {
                                    if (sd != null) {
                                        UniSdkUtils.d(TAG, "original " + sd.toString());
                                    }
                                    if (payCode.equalsIgnoreCase(sd.getProductId())) {
                                        productDetail = sd;
                                        productDetailsMap.put(productDetail.getProductId(), productDetail);
                                        break;
                                    }
                                }
                                int goodsType = 0;

                                if (orderInfo.getChannelGoodsTypes() != null && orderInfo.getChannelGoodsTypes().containsKey(getChannel())) {
                                    goodsType = (Integer) orderInfo.getChannelGoodsTypes().get(getChannel());
                                }
                                UniSdkUtils.d(TAG, "google play checkorder queryProductDetailsAsync, paycode:"
                                        + payCode + ",type:" + goodsType);

                                String t = "inapp";
                                if (7 == goodsType) {
                                    t = "subs";
                                }

                                // Second currency check, now that the matched details are in the
                                // cache. A currency outside the configured list ends the order
                                // with status 9 and log code 401 before any purchase flow starts.
                                // If no id matched, the cache still lacks the pay code and the
                                // check passes.
                                if (!checkCurrency(orderInfo, payCode, t)) {
                                    try {
                                        extraJson.putOpt("step", "GetProductInfo");
                                        extraJson.putOpt("func", "ProductDetailsResponseListener.onProductDetailsResponse");
                                        extraJson.putOpt("raw_code", billingResult.getResponseCode());
                                        extraJson.putOpt("raw_msg", billingResult.getDebugMessage());
                                        extraJson.putOpt("payCode", payCode);
                                        extraJson.putOpt("callback_times", count.getTimes());
                                        extraJson.put("res_code", 401);
                                    } catch (JSONException e) {
                                        UniSdkUtils.d(TAG, "extraJson:" + e.getMessage());
                                    }
                                    orderInfo.setOrderStatus(9);
                                    orderInfo.setOrderErrReason("unsupported currency type");
                                    saveClientLog(orderInfo, extraJson.toString());
                                    checkOrderDone(orderInfo);
                                    return;
                                }
                                // When the response had entries but none matched the pay code,
                                // only log code 402 is written. No purchase flow starts, and
                                // checkOrderDone is not called on this branch.
                                if (productDetail != null) {
                                    mBillingManager.initiatePurchaseFlow(displayCustomPrice, uid, orderInfo.getOrderId(), productDetail, 0);
                                } else {
                                    try {
                                        extraJson.putOpt("step", "GetProductInfo");
                                        extraJson.putOpt("func", "ProductDetailsResponseListener.onProductDetailsResponse");
                                        extraJson.putOpt("raw_code", billingResult.getResponseCode());
                                        extraJson.putOpt("raw_msg", billingResult.getDebugMessage());
                                        extraJson.putOpt("payCode", payCode);
                                        extraJson.putOpt("callback_times", count.getTimes());
                                        extraJson.put("res_code", 402);
                                    } catch (JSONException e) {
                                        UniSdkUtils.d(TAG, "extraJson:" + e.getMessage());
                                    }
                                    saveClientLog(orderInfo, extraJson.toString());
                                }
                            } else {
                                // A null or empty response ends the order with status 3 and this
                                // reason text, whatever the billing response code was.
                                UniSdkUtils.d(TAG, "queryProductDetailsAsync empty");
                                try {
                                    extraJson.putOpt("step", "GetProductInfo");
                                    extraJson.putOpt("func", "ProductDetailsResponseListener.onProductDetailsResponse");
                                    extraJson.putOpt("raw_code", billingResult.getResponseCode());
                                    extraJson.putOpt("raw_msg", billingResult.getDebugMessage());
                                    extraJson.putOpt("payCode", payCode);
                                    extraJson.putOpt("callback_times", count.getTimes());
                                    extraJson.put("res_code", 400);
                                } catch (JSONException e) {
                                    UniSdkUtils.d(TAG, "extraJson:" + e.getMessage());
                                }
                                orderInfo.setOrderStatus(3);
                                orderInfo.setOrderErrReason("queryProductDetailsAsync empty");
                                saveClientLog(orderInfo, extraJson.toString());
                                checkOrderDone(orderInfo);
                            }
                        }
                    });
                }
            } else {
                // SkuDetails branch, built like the ProductDetails branch above. A cache hit
                // launches directly; otherwise one id is queried and the same res_code values 100,
                // 200, 400, 401 and 402 are logged.
                if (skuDetailsMap.containsKey(payCode)) {
                    UniSdkUtils.d(TAG, "skuDetailsMap has contain " + payCode);

                    SkuDetails skuDetail = skuDetailsMap.get(payCode);

                    mBillingManager.initiatePurchaseFlow(displayCustomPrice, uid, orderInfo.getOrderId(), skuDetail);
                    try {
                        extraJson.putOpt("step", "UseCachedProductInfo");
                        extraJson.putOpt("func", "checkOrder");
                        extraJson.putOpt("payCode", payCode);
                        extraJson.put("res_code", 200);
                    } catch (JSONException e) {
                        UniSdkUtils.d(TAG, "extraJson:" + e.getMessage());
                    }
                    saveClientLog(orderInfo, extraJson.toString());
                } else {
                    UniSdkUtils.d(TAG, "skuDetailsMap not contain " + payCode);

                    List<String> ids = new ArrayList<>();
                    ids.add(payCode);

                    try {
                        extraJson.putOpt("step", "GetProductInfo");
                        extraJson.putOpt("func", "checkOrder");
                        extraJson.putOpt("payCode", payCode);
                        extraJson.put("res_code", 100);
                    } catch (JSONException e) {
                        UniSdkUtils.d(TAG, "extraJson:" + e.getMessage());
                    }
                    saveClientLog(orderInfo, extraJson.toString());

                    String t = "inapp";
                    if (7 == goodsType) {
                        t = "subs";
                    }
                    UniSdkUtils.d(TAG, "itemType:" + t);
                    final Count count = new Count();
                    mBillingManager.querySkuDetailsAsync(t, ids, new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                            orderInfo.setOrderStatus(0);
                            count.plusTimes();

                            UniSdkUtils.d(TAG, "responseCode:" + billingResult.getResponseCode());

                            String uid = SdkMgr.getInst().getPropStr("USERINFO_UID");
                            if (!TextUtils.isEmpty(orderInfo.getUserName())) {
                                uid = orderInfo.getUserName();
                            }

                            if (skuDetailsList != null && !skuDetailsList.isEmpty()) {
                                UniSdkUtils.d(TAG, "SkuDetails list size:" + skuDetailsList.size());
                                try {
                                    extraJson.putOpt("step", "GetProductInfo");
                                    extraJson.putOpt("func", "SkuDetailsResponseListener.onSkuDetailsResponse");
                                    extraJson.putOpt("raw_code", billingResult.getResponseCode());
                                    extraJson.putOpt("raw_msg", billingResult.getDebugMessage());
                                    extraJson.putOpt("payCode", payCode);
                                    extraJson.putOpt("callback_times", count.getTimes());
                                    extraJson.put("res_code", 200);
                                } catch (JSONException e) {
                                    UniSdkUtils.d(TAG, "extraJson:" + e.getMessage());
                                }
                                saveClientLog(orderInfo, extraJson.toString());

                                for (SkuDetails skuDetail : skuDetailsList) {
                                    UniSdkUtils.d(TAG, skuDetail.toString());
                                }

                                List<SkuDetails> googleSkuDetailList = new ArrayList<>();
                                SkuDetails skuDetail = null;

                                // Same first-match rule as for ProductDetails, ignoring case,
                                // keyed by getSku.
                                for (SkuDetails sd : skuDetailsList) {
                                    if (payCode.equalsIgnoreCase(sd.getSku())) {
                                        skuDetail = sd;
                                        skuDetailsMap.put(skuDetail.getSku(), skuDetail);
                                        break;
                                    }
                                }
                                int goodsType = 0;

                                if (orderInfo.getChannelGoodsTypes() != null && orderInfo.getChannelGoodsTypes().containsKey(getChannel())) {
                                    goodsType = (Integer) orderInfo.getChannelGoodsTypes().get(getChannel());
                                }
                                UniSdkUtils.d(TAG, "google play checkorder querySkuDetailsAsync, paycode:" + payCode + ",type:" + goodsType);

                                String t = "inapp";
                                if (7 == goodsType) {
                                    t = "subs";
                                }

                                if (!checkCurrency(orderInfo, payCode, t)) {
                                    try {
                                        extraJson.putOpt("step", "GetProductInfo");
                                        extraJson.putOpt("func", "SkuDetailsResponseListener.onSkuDetailsResponse");
                                        extraJson.putOpt("raw_code", billingResult.getResponseCode());
                                        extraJson.putOpt("raw_msg", billingResult.getDebugMessage());
                                        extraJson.putOpt("payCode", payCode);
                                        extraJson.putOpt("callback_times", count.getTimes());
                                        extraJson.put("res_code", 401);
                                    } catch (JSONException e) {
                                        UniSdkUtils.d(TAG, "extraJson:" + e.getMessage());
                                    }
                                    orderInfo.setOrderStatus(9);
                                    orderInfo.setOrderErrReason("unsupported currency type");
                                    saveClientLog(orderInfo, extraJson.toString());
                                    checkOrderDone(orderInfo);
                                    return;
                                }
                                if (skuDetail != null) {
                                    mBillingManager.initiatePurchaseFlow(displayCustomPrice, uid, orderInfo.getOrderId(), skuDetail);
                                } else {
                                    try {
                                        extraJson.putOpt("step", "GetProductInfo");
                                        extraJson.putOpt("func", "SkuDetailsResponseListener.onSkuDetailsResponse");
                                        extraJson.putOpt("raw_code", billingResult.getResponseCode());
                                        extraJson.putOpt("raw_msg", billingResult.getDebugMessage());
                                        extraJson.putOpt("payCode", payCode);
                                        extraJson.putOpt("callback_times", count.getTimes());
                                        extraJson.put("res_code", 402);
                                    } catch (JSONException e) {
                                        UniSdkUtils.d(TAG, "extraJson:" + e.getMessage());
                                    }
                                    saveClientLog(orderInfo, extraJson.toString());
                                }
                            } else {
                                UniSdkUtils.d(TAG, "querySkuDetailsAsync empty");
                                try {
                                    extraJson.putOpt("step", "GetProductInfo");
                                    extraJson.putOpt("func", "SkuDetailsResponseListener.onSkuDetailsResponse");
                                    extraJson.putOpt("raw_code", billingResult.getResponseCode());
                                    extraJson.putOpt("raw_msg", billingResult.getDebugMessage());
                                    extraJson.putOpt("payCode", payCode);
                                    extraJson.putOpt("callback_times", count.getTimes());
                                    extraJson.put("res_code", 400);
                                } catch (JSONException e) {
                                    UniSdkUtils.d(TAG, "extraJson:" + e.getMessage());
                                }
                                orderInfo.setOrderStatus(3);
                                orderInfo.setOrderErrReason("querySkuDetailsAsync empty");
                                saveClientLog(orderInfo, extraJson.toString());
                                checkOrderDone(orderInfo);
                            }
                        }
                    });
                }
            }
        } else {
            // Without a connected billing client the order fails at once. It gets status 3 and the
            // not-supported tip as reason, with the init code appended when known, followed by a
            // short toast and checkOrderDone.
            JSONObject extraJson = new JSONObject();
            try {
                extraJson.putOpt("step", "Check_start");
                extraJson.putOpt("func", "checkOrder");
                extraJson.putOpt("payCode", payCode);
                extraJson.put("res_code", 400);
            } catch (JSONException e) {
                UniSdkUtils.d(TAG, "extraJson:" + e.getMessage());
            }
            orderInfo.setOrderStatus(3);
            orderInfo.setOrderErrReason(getNotSupportTipStr());
            saveClientLog(orderInfo, extraJson.toString());

            Toast.makeText(myCtx, getNotSupportTipStr(), Toast.LENGTH_SHORT).show();
            checkOrderDone(orderInfo);
        }
    }

    /**
     * Decides whether an order's store currency is allowed. It returns false only when
     * ENABLE_CHECK_CURRENCY is 1, a currency is known from the caches, and a price locale list is
     * found on the order or in the PRICE_LOCALE_ID prop. The list is split on semicolons. When the
     * first entry starts with NOT, the list is a block list; otherwise it is an allow list.
     * Matching uses contains, so an entry USD_US matches the currency USD. itemType is not read.
     */
    private boolean checkCurrency(OrderInfo orderInfo, String payCode, String itemType) {
        GamerInterface mgr = SdkMgr.getInst();
        boolean enableCheckCurrency = mgr.getPropInt(ENABLE_CHECK_CURRENCY, 0) == 1;
        if (enableCheckCurrency) {
            String currencyCode = "";
            if (productDetailsMap.containsKey(payCode)) {
                UniSdkUtils.d(TAG, "checkCurrency productDetailsMap has contain " + payCode);
                ProductDetails productDetail = productDetailsMap.get(payCode);
                // For ProductDetails, the one-time offer currency is taken first. It is replaced
                // by the first pricing phase of the first subscription offer when subscription
                // offers exist. An empty offer or phase list throws inside the try and leaves the
                // earlier value in place.
                ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails = productDetail.getOneTimePurchaseOfferDetails();
                if (oneTimePurchaseOfferDetails != null) {
                    currencyCode = oneTimePurchaseOfferDetails.getPriceCurrencyCode();
                }
                List<ProductDetails.SubscriptionOfferDetails> subscriptionDetails = productDetail.getSubscriptionOfferDetails();
                if (subscriptionDetails != null) {
                    try {
                        ProductDetails.SubscriptionOfferDetails subscriptionOfferDetails = subscriptionDetails.get(0);
                        currencyCode = subscriptionOfferDetails.getPricingPhases().getPricingPhaseList().get(0).getPriceCurrencyCode();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                UniSdkUtils.d(TAG, "cuurencyCode = " + currencyCode);
            }
            // SkuDetails is read last, so when both caches hold the pay code, its currency is the
            // one checked.
            if (skuDetailsMap.containsKey(payCode)) {
                UniSdkUtils.d(TAG, "checkCurrency skuDetailsMap has contain " + payCode);
                SkuDetails skuDetail = skuDetailsMap.get(payCode);
                currencyCode = skuDetail.getPriceCurrencyCode();
                UniSdkUtils.d(TAG, "cuurencyCode = " + currencyCode);
            }
            if (!TextUtils.isEmpty(currencyCode)) {
                String priceLocaleId = getArrPriceLocaleId(orderInfo);
                // The order's own list is used first. The PRICE_LOCALE_ID prop is read only when
                // the order yields an empty string.
                if (TextUtils.isEmpty(priceLocaleId)) {
                    priceLocaleId = SdkMgr.getInst().getPropStr("PRICE_LOCALE_ID");
                }
                if (!TextUtils.isEmpty(priceLocaleId)) {
                    String[] currencyArray = priceLocaleId.split(";");
                    if (currencyArray != null && currencyArray.length > 0) {
                        // Block list example: NOT;JPY;KRW with currency JPY matches the second
                        // entry and returns false, while with USD nothing matches and the method
                        // ends with true. The first entry is tested too, so NOT_USD;EUR blocks USD
                        // as well as EUR.
                        if (currencyArray[0].startsWith("NOT")) {
                            for (String currency : currencyArray) {
                                if (currency.contains(currencyCode)) {
                                    return false;
                                }
                            }
                        } else {
                            // Allow list example: USD;EUR with currency JPY runs i up to 2, which
                            // equals the length, so the order is rejected. With EUR the loop
                            // breaks at i equal to 1 and the method returns true.
                            int i;
                            for (i = 0; i < currencyArray.length; i ++) {
                                if (currencyArray[i].contains(currencyCode)) {
                                    break;
                                }
                            }
                            if (i == currencyArray.length) {
                                return false;
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Calls OrderInfo.getArrPriceLocaleId through reflection, so this class still runs when that
     * method does not exist. Any reflection failure is printed and an empty string is returned,
     * which makes checkCurrency fall back to the PRICE_LOCALE_ID prop. A returned object is turned
     * into text with String.valueOf.
     */
    private String getArrPriceLocaleId(OrderInfo orderInfo) {
        String priceLocaleIdValue = "";
        try {
            String className = "com.netease.ntunisdk.base.OrderInfo";
            Class classObj = Class.forName(className);
            Method method = classObj.getDeclaredMethod("getArrPriceLocaleId");
            Object result = method.invoke(orderInfo);
            priceLocaleIdValue = String.valueOf(result);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return priceLocaleIdValue;
    }

    /**
     * Builds the extra fields for a Jf pay request. Price and currency come from whichever cache
     * holds the order's store id, found as in getPayCode but allowing a null sdkPids. SkuDetails
     * overrides ProductDetails, and a subscription's first pricing phase overrides the one-time
     * offer. When neither cache has the id, client_money and client_cny are left out. Without
     * initRes an empty map is returned.
     */
    @Override
    public Map<String, String> getJfPaylMap(OrderInfo orderInfo) {
        Map<String, String> jfMap = new HashMap<>();

        if (initRes) {
            String pid = "";
            Map<String, String> sdkPids = orderInfo.getSdkPids();
            if (sdkPids != null) {
                pid = sdkPids.get(getChannel());
            }

            if (TextUtils.isEmpty(pid)) {
                pid = orderInfo.getProductId();
            }

            ProductDetails productDetail = productDetailsMap.get(pid);
            if (productDetail != null) {
                ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails = productDetail.getOneTimePurchaseOfferDetails();
                if (oneTimePurchaseOfferDetails != null) {
                    // client_money is the formatted display price text, not a number, and
                    // client_cny is the ISO currency code.
                    jfMap.put("client_money", oneTimePurchaseOfferDetails.getFormattedPrice());
                    jfMap.put("client_cny", oneTimePurchaseOfferDetails.getPriceCurrencyCode());

                    UniSdkUtils.d(TAG, "getJfPaylMap ProductDetails:" + productDetail);
                }
                List<ProductDetails.SubscriptionOfferDetails> subscriptionDetails = productDetail.getSubscriptionOfferDetails();
                if (subscriptionDetails != null) {
                    try {
                        ProductDetails.SubscriptionOfferDetails subscriptionOfferDetails = subscriptionDetails.get(0);
                        jfMap.put("client_money", subscriptionOfferDetails.getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice());
                        jfMap.put("client_cny", subscriptionOfferDetails.getPricingPhases().getPricingPhaseList().get(0).getPriceCurrencyCode());

                        UniSdkUtils.d(TAG, "getJfPaylMap ProductDetails:" + productDetail);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            SkuDetails skuDetail = skuDetailsMap.get(pid);
            if (skuDetail != null) {
                jfMap.put("client_money", skuDetail.getPrice());
                jfMap.put("client_cny", skuDetail.getPriceCurrencyCode());

                UniSdkUtils.d(TAG,  "getJfPaylMap skuDetail:" + skuDetail);
            }

            // order_type reflects the last checkOrder, consume or gift card order creation, so it
            // is 0 or 2.
            jfMap.put("order_type", String.valueOf(orderType));
            //是否越狱，Yes or no
            jfMap.put("is_jail_break", SdkMgr.getInst().getPropStr("IS_DEVICE_ROOTED"));
            //设备名
            jfMap.put("devname", UniSdkUtils.getMobileModel());
            // 操作系统版本号
            jfMap.put("os_ver", UniSdkUtils.getMobileVersion());

            UniSdkUtils.d(TAG, "getJfPaylMap: " + jfMap);

        } else {
            UniSdkUtils.e(TAG, getNotSupportTipStr());
        }
        return jfMap;
    }

    /**
     * Same fields and the same precedence as getJfPaylMap, built for the Jf order query request.
     * The two bodies differ only in their log text.
     */
    @Override
    public Map<String, String> getJfQueryOrderlMap(OrderInfo orderInfo) {
        Map<String, String> jfMap = new HashMap<>();

        if (initRes) {
            String pid = "";
            Map<String, String> sdkPids = orderInfo.getSdkPids();
            if (sdkPids != null) {
                pid = sdkPids.get(getChannel());
            }

            if (TextUtils.isEmpty(pid)) {
                pid = orderInfo.getProductId();
            }

            ProductDetails productDetail = productDetailsMap.get(pid);
            if (productDetail != null) {
                ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails = productDetail.getOneTimePurchaseOfferDetails();
                if (oneTimePurchaseOfferDetails != null) {
                    jfMap.put("client_money", oneTimePurchaseOfferDetails.getFormattedPrice());
                    jfMap.put("client_cny", oneTimePurchaseOfferDetails.getPriceCurrencyCode());

                    UniSdkUtils.d(TAG, "getJfQueryOrderlMap ProductDetails:" + productDetail);
                }
                List<ProductDetails.SubscriptionOfferDetails> subscriptionDetails = productDetail.getSubscriptionOfferDetails();
                if (subscriptionDetails != null) {
                    try {
                        ProductDetails.SubscriptionOfferDetails subscriptionOfferDetails = subscriptionDetails.get(0);
                        jfMap.put("client_money", subscriptionOfferDetails.getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice());
                        jfMap.put("client_cny", subscriptionOfferDetails.getPricingPhases().getPricingPhaseList().get(0).getPriceCurrencyCode());

                        UniSdkUtils.d(TAG, "getJfQueryOrderlMap ProductDetails:" + productDetail);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            SkuDetails skuDetail = skuDetailsMap.get(pid);
            if (skuDetail != null) {
                jfMap.put("client_money", skuDetail.getPrice());
                jfMap.put("client_cny", skuDetail.getPriceCurrencyCode());
                UniSdkUtils.d(TAG,  "getJfQueryOrderlMap skuDetail:" + skuDetail);
            }

            jfMap.put("order_type", String.valueOf(orderType));
            //是否越狱，Yes or no
            jfMap.put("is_jail_break", SdkMgr.getInst().getPropStr("IS_DEVICE_ROOTED"));
            //设备名
            jfMap.put("devname", UniSdkUtils.getMobileModel());
            // 操作系统版本号
            jfMap.put("os_ver", UniSdkUtils.getMobileVersion());

            UniSdkUtils.d(TAG, "getJfQueryOrderlMap: " + jfMap);

        } else {
            UniSdkUtils.e(TAG, getNotSupportTipStr());
        }
        return jfMap;
    }

    /**
     * Releases the billing connection and empties both in-memory lists. The files written by
     * writeObject and writeObjectOrderInfo stay on disk, so a later init reloads them.
     */
    @Override
    public void exit() {
        UniSdkUtils.d(TAG, "exit...");
        if (mBillingManager != null) {
            mBillingManager.destroy();
        }

        if (purchaseList != null) {
            purchaseList.clear();
        }

        if (orderInfoList != null) {
            orderInfoList.clear();
        }
        this.resetFields();
    }

    private void addPurchase(Purchase purchase) {
        purchaseList.add(purchase);
    }

    /**
     * Rewrites the whole purchaseList to SdkGoogleplayPurchaseOrder in the app's files directory,
     * replacing the previous file each time, so callers change the list first and then call this.
     * Java serialization is used, so Purchase must stay Serializable, and changes to its fields
     * affect whether older files can be read back. I/O errors are only printed, and the in-memory
     * list stays in use for the rest of the session.
     */
    private void writeObject() {
        UniSdkUtils.d(TAG, "writeObject, purchase count:" + purchaseList.size());

        ObjectOutputStream objectOutputStream = null;

        try {
            String dirPath = myCtx.getApplicationContext().getFilesDir().getAbsolutePath();
            File f = new File(dirPath);
            // Creates the directory if it is missing. The mkdirs result is not checked; a failure
            // shows up as an IOException from the output stream.
            if (!f.exists()) {
                UniSdkUtils.d(TAG, dirPath + " not exists");
                f.mkdirs();
            }

            String fileName = dirPath + File.separator + "SdkGoogleplayPurchaseOrder";
            FileOutputStream fileOutput = new FileOutputStream(fileName);
            objectOutputStream = new ObjectOutputStream(fileOutput);
            objectOutputStream.writeObject(purchaseList);
            // getFD().sync() asks the system to commit the file's written bytes to storage. The
            // streams are then closed in the finally block.
            fileOutput.getFD().sync();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (objectOutputStream != null) {
                try {
                    objectOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Same as writeObject, but for orderInfoList and the SdkGoogleplayOrderInfo file, so OrderInfo
     * must be serializable too. checkOrder, consume and the failure branch of onPurchasesUpdated
     * call it after changing the list.
     */
    private void writeObjectOrderInfo() {
        UniSdkUtils.d(TAG, "writeObject, OrderInfo count:" + orderInfoList.size());

        ObjectOutputStream objectOutputStream = null;

        try {
            String dirPath = myCtx.getApplicationContext().getFilesDir().getAbsolutePath();
            File f = new File(dirPath);
            if (!f.exists()) {
                UniSdkUtils.d(TAG, dirPath + " not exists");
                f.mkdirs();
            }

            String fileName = dirPath + File.separator + "SdkGoogleplayOrderInfo";
            FileOutputStream fileOutput = new FileOutputStream(fileName);
            objectOutputStream = new ObjectOutputStream(fileOutput);
            objectOutputStream.writeObject(orderInfoList);
            fileOutput.getFD().sync();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (objectOutputStream != null) {
                try {
                    objectOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Loads the purchase list saved by writeObject. A missing file, a corrupt stream or a class
     * that no longer matches the stored data all end in an empty list, and the next writeObject
     * replaces the unreadable file. The unchecked cast relies on the file holding an ArrayList of
     * Purchase, which is what writeObject writes.
     */
    private List<Purchase> readObject() {
        ArrayList<Purchase> objs = new ArrayList<>();
        try {
            String dirPath = myCtx.getApplicationContext().getFilesDir().getAbsolutePath();
            String path = dirPath + File.separator + "SdkGoogleplayPurchaseOrder";
            File f = new File(path);
            if (f.exists()) {
                try (FileInputStream fileInputStream = new FileInputStream(f);
                     ObjectInputStream in = new ObjectInputStream(fileInputStream)) {
                    Object obj = in.readObject();
                    if (obj != null) {
                        objs = (ArrayList<Purchase>) obj;
                        UniSdkUtils.d(TAG, "Purchase read success");
                    }
                }
            } else {
                UniSdkUtils.d(TAG, path + " not exists");
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        UniSdkUtils.d(TAG, "history purchase:");
        UniSdkUtils.d(TAG, "Purchase Count: " + objs.size());

        for (Purchase p : objs) {
            UniSdkUtils.d(TAG, "purchase:" + p.toString());
        }

        return objs;
    }

    /**
     * Counterpart of readObject for the order list. init calls both, and an empty result means no
     * pending orders are known.
     */
    private List<OrderInfo> readObjectOrderInfo() {
        ArrayList<OrderInfo> objs = new ArrayList<>();
        try {
            String dirPath = myCtx.getApplicationContext().getFilesDir().getAbsolutePath();
            String path = dirPath + File.separator + "SdkGoogleplayOrderInfo";
            File f = new File(path);
            if (f.exists()) {
                try (FileInputStream fileInputStream = new FileInputStream(f);
                     ObjectInputStream in = new ObjectInputStream(fileInputStream)) {
                    Object obj = in.readObject();
                    if (obj != null) {
                        objs = (ArrayList<OrderInfo>) obj;
                        UniSdkUtils.d(TAG, "OrderInfo read success");
                    }
                }
            } else {
                UniSdkUtils.d(TAG, path + " not exists");
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        UniSdkUtils.d(TAG, "history OrderInfo:");
        UniSdkUtils.d(TAG, "OrderInfo Count: " + objs.size());

        for (OrderInfo p : objs) {
            UniSdkUtils.d(TAG, "OrderInfo:" + p.toString());
        }

        return objs;
    }

    /**
     * Only logs. The billing library delivers purchase results through the listener callbacks, not
     * through activity results.
     */
    @Override
    public void sdkOnActivityResult(int requestCode, int resultCode, Intent data) {
        UniSdkUtils.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
    }

    /**
     * Public price query for a list of ids, answered through querySkuDetailsDone with one
     * SkuDetailsInfo per returned product. Any itemType other than subs, compared ignoring case,
     * is treated as inapp. Every returned product is cached, which also lets a later checkOrder
     * skip its own query. A null or empty response produces no callback.
     */
    @Override
    public void querySkuDetails(String itemType, List<String> ids) {
        UniSdkUtils.d(TAG, "call querySkuDetails");
        if (initRes) {
            StringBuilder sb = new StringBuilder();

            // The ids are copied into an ArrayList because querySkuDetailsCompat takes that type.
            // The copy keeps duplicates and their order.
            ArrayList<String> productIds = new ArrayList<>();
            for (String id : ids) {
                productIds.add(id);
                sb.append(" ").append(id);
            }

            UniSdkUtils.d(TAG, "ids:" + sb.toString());

            if (!"subs".equalsIgnoreCase(itemType)) {
                itemType = "inapp";
            }
            UniSdkUtils.d(TAG, "itemType:" + itemType);

            if (!hasDisableProductDetails() && mBillingManager.areProductDetailsSupported()) {
                final String itemTypeFinal = itemType;
                mBillingManager.queryProductDetailsAsync(itemType, productIds, new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                        UniSdkUtils.d(TAG, "queryProductDetailsAsync responseCode:" + billingResult.getResponseCode());
                        if (productDetailsList != null && !productDetailsList.isEmpty()) {
                            try {
                                UniSdkUtils.d(TAG, "ProductDetails list size:" + productDetailsList.size());
                                List<SkuDetailsInfo> info = new ArrayList<>();
                                for (ProductDetails sd : productDetailsList) {
                                    // The price fields start as empty strings, are filled from the
                                    // one-time offer when there is one, and are then overwritten
                                    // by the first pricing phase of the first subscription offer.
                                    // priceMicros is the amount in millionths of the currency
                                    // unit, written as decimal text, so a price of 0.99 becomes
                                    // 990000.
                                    String price = "";
                                    String priceMicros = "";
                                    String priceCurrencyCode = "";

                                    if (sd != null) {
                                        UniSdkUtils.d(TAG, "original " + sd.toString());
                                    }

                                    String productId = sd.getProductId();
                                    String title = sd.getTitle();
                                    String description = sd.getDescription();
                                    String productType = sd.getProductType();

                                    ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails = sd.getOneTimePurchaseOfferDetails();
                                    if (oneTimePurchaseOfferDetails != null) {
                                        price = oneTimePurchaseOfferDetails.getFormattedPrice();
                                        priceMicros = Long.toString(oneTimePurchaseOfferDetails.getPriceAmountMicros());
                                        priceCurrencyCode = oneTimePurchaseOfferDetails.getPriceCurrencyCode();
                                    }

                                    List<ProductDetails.SubscriptionOfferDetails> subscriptionDetails = sd.getSubscriptionOfferDetails();
                                    if (subscriptionDetails != null) {
                                        try {
                                            ProductDetails.SubscriptionOfferDetails subscriptionOfferDetails = subscriptionDetails.get(0);
                                            price = subscriptionOfferDetails.getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
                                            priceMicros = Long.toString(subscriptionOfferDetails.getPricingPhases().getPricingPhaseList().get(0).getPriceAmountMicros());
                                            priceCurrencyCode = subscriptionOfferDetails.getPricingPhases().getPricingPhaseList().get(0).getPriceCurrencyCode();

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    productDetailsMap.put(sd.getProductId(), sd);

                                    SkuDetailsInfo i = new SkuDetailsInfo(productId, productType, price, priceMicros, priceCurrencyCode, title, description);

                                    UniSdkUtils.d(TAG, i.toString());

                                    info.add(i);
                                }
                                querySkuDetailsDone(info);
                            } catch (Exception e) {
                                e.printStackTrace();
                                querySkuDetailsCompat(itemTypeFinal, productIds);
                            }
                        }
                    }
                });
            } else {
                querySkuDetailsCompat(itemType, productIds);
            }
        } else {
            UniSdkUtils.e(TAG, getNotSupportTipStr());
        }
    }

    /**
     * SkuDetails form of the same query. It caches each result by sku and reports all of them
     * through querySkuDetailsDone; as above, a null or empty response sends nothing.
     */
    private void querySkuDetailsCompat(String itemType, ArrayList<String> productIds) {
        mBillingManager.querySkuDetailsAsync(itemType, productIds, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                UniSdkUtils.d(TAG, "responseCode:" + billingResult.getResponseCode());
                if (skuDetailsList != null && !skuDetailsList.isEmpty()) {
                    UniSdkUtils.d(TAG, "SkuDetails list size:" + skuDetailsList.size());
                    List<SkuDetailsInfo> info = new ArrayList<>();
                    for (SkuDetails sd : skuDetailsList) {
                        skuDetailsMap.put(sd.getSku(), sd);
                        SkuDetailsInfo i = new SkuDetailsInfo(sd.getSku(), sd.getType(), sd.getPrice(), Long.toString(sd.getPriceAmountMicros()), sd.getPriceCurrencyCode(), sd.getTitle(), sd.getDescription());

                        UniSdkUtils.d(TAG, i.toString());
                        info.add(i);
                    }
                    querySkuDetailsDone(info);
                }
            }
        });
    }

    /**
     * Probes eight billing features through isFeatureSupported and writes the results as one
     * featuresInfo string in a client log entry with no order attached. It runs once after a
     * successful setup, and each value is whatever isFeatureSupported returns, turned into text
     * with String.valueOf.
     */
    private void uploadFeaturesInfo() {
        if (mBillingManager == null) {
            UniSdkUtils.d(TAG, "mBillingManager == null");
            return;
        }
        JSONObject extraJson = new JSONObject();
        try {
            String alternativeBillingOnly = String.valueOf(mBillingManager.isFeatureSupported("jjj"));
            String billingConfig = String.valueOf(mBillingManager.isFeatureSupported("ggg"));
            String externalOffer = String.valueOf(mBillingManager.isFeatureSupported("kkk"));
            String inAppMessaging = String.valueOf(mBillingManager.isFeatureSupported("bbb"));
            String priceChangeConfirmation = String.valueOf(mBillingManager.isFeatureSupported("priceChangeConfirmation"));
            String productDetails = String.valueOf(mBillingManager.isFeatureSupported("fff"));
            String subscriptions = String.valueOf(mBillingManager.isFeatureSupported("subscriptions"));
            String subscriptionsUpdate = String.valueOf(mBillingManager.isFeatureSupported("subscriptionsUpdate"));

            extraJson.putOpt("step", "uploadFeaturesInfo");
            extraJson.putOpt("func", "onBillingClientSetupFinished");
            extraJson.putOpt("featuresInfo",
                    "ALTERNATIVE_BILLING_ONLY = " + alternativeBillingOnly + "; " +
                    "BILLING_CONFIG  = " + billingConfig + "; " +
                    "EXTERNAL_OFFER  = " + externalOffer + "; " +
                    "IN_APP_MESSAGING  = " + inAppMessaging + "; " +
                    "PRICE_CHANGE_CONFIRMATION  = " + priceChangeConfirmation + "; " +
                    "PRODUCT_DETAILS  = " + productDetails + "; " +
                    "SUBSCRIPTIONS  = " + subscriptions + "; " +
                    "SUBSCRIPTIONS_UPDATE  = " + subscriptionsUpdate + "; "
                    );
            extraJson.put("res_code", 200);
        } catch (Exception e) {
            UniSdkUtils.d(TAG, "extraJson:" + e.getMessage());
        }
        saveClientLog(null, extraJson.toString());
    }

    /**
     * Starts the restore query only when the ENABLE_GOOGE_PLAY_PROMO_CODES feature is absent; with
     * that feature present, this method does nothing. onPurchasesUpdated also calls it when the
     * store answers with code 7.
     */
    @Override
    public void queryInventory() {
        UniSdkUtils.d(TAG, "queryInventory...");
        boolean payCode = SdkMgr.getInst().hasFeature("ENABLE_GOOGE_PLAY_PROMO_CODES");
        UniSdkUtils.d(TAG, "promo codes:" + payCode);
        if (!payCode) {
            queryInventory4PromoCodes();
        }
    }

    /**
     * Logs the restore step and asks the billing manager for the owned purchases. The answer
     * arrives in onQueryPurchasesAsyncFinished, which stores new purchases and reports each stored
     * purchase through subGiftcard.
     */
    @Override
    protected void queryInventory4PromoCodes() {
        if (initRes) {
            UniSdkUtils.d(TAG, "queryInventory4PromoCodes...");
            JSONObject extraJson = new JSONObject();
            try {
                extraJson.putOpt("step", "UpdateTransaction_restored");
                extraJson.putOpt("func", "queryInventory4PromoCodes");
                extraJson.putOpt("channel", getChannel());
                extraJson.put("res_code", 200);
            } catch (JSONException e) {
                UniSdkUtils.d(TAG, "extraJson:" + e.getMessage());
            }
            saveClientLog(null, extraJson.toString());

            mBillingManager.queryPurchasesAsync();
        } else {
            UniSdkUtils.e(TAG, getNotSupportTipStr());
        }
    }

    /**
     * Looks up the not_support_google_iap string resource by name in the app's package.
     * getIdentifier returns 0 when no such resource exists, and getString(0) then throws, so the
     * app must ship that string.
     */
    private int getNotSupportTip() {
        return myCtx.getResources().getIdentifier("not_support_google_iap", "string", myCtx.getPackageName());
    }

    /**
     * Appends the billing init code when GOOGLE_PLAY_INIT_CODE reads as non-empty; for a tip T and
     * code 3 the result is T code=3.
     */
    private String getNotSupportTipStr() {
        String tip = myCtx.getString(getNotSupportTip());
        String code = SdkMgr.getInst().getPropStr("GOOGLE_PLAY_INIT_CODE");
        if (!TextUtils.isEmpty(code)) {
            tip = tip + " code=" + code;
        }
        return tip;
    }

    /**
     * Removes a delivered order from local state. Every stored purchase that matches the order by
     * one of the rules below is dropped. Every stored order with the same id is dropped too,
     * unless the given order's purchase JSON shows a pending payment. Both files are then
     * rewritten. The billing library's consume call is made in onPurchasesUpdated or subGiftcard,
     * not here. orderType is reset to 0 even when initRes is false.
     */
    @Override
    public void consume(OrderInfo orderInfo) {
        UniSdkUtils.d(TAG, "consume order:" + orderInfo.toString());

        if (initRes) {
            UniSdkUtils.d(TAG, "removeCheckedOrders...");

            // The scan, both removals and the file writes run in one block locked on purchaseList.
            // This excludes other code only while that code locks the same list object.
            synchronized (purchaseList) {
                List<Purchase> deleteList = new ArrayList<>();
                // The Base64 forms use Base64.DEFAULT, which adds line breaks, so an orderId or
                // orderEtc holding the encoded JSON must carry the same trailing newline to match.
                // The payload rule applies only when the order id is non-empty.
                for (Purchase p : purchaseList) {
                    //orderId 匹配 developerPayload，或 orderId / orderEtc 匹配 originalJson 或其 Base64 编码
                    if (
                            ((!TextUtils.isEmpty(orderInfo.getOrderId())) && orderInfo.getOrderId().equals(p.getDeveloperPayload()))
                            || p.getOriginalJson().equals(orderInfo.getOrderId())
                            || p.getOriginalJson().equals(orderInfo.getOrderEtc())
                            || Base64.encodeToString(p.getOriginalJson().getBytes(), Base64.DEFAULT).equals(orderInfo.getOrderId())
                            || Base64.encodeToString(p.getOriginalJson().getBytes(), Base64.DEFAULT).equals(orderInfo.getOrderEtc())
                    ) {
                        deleteList.add(p);
                        UniSdkUtils.d(TAG, "orderid:" + orderInfo.getOrderId() + ",orderEtc:" + orderInfo.getOrderEtc() + ",consume purchase:" + p);
                    }
                }

                UniSdkUtils.d(TAG, "consume purchaseList size:" + deleteList.size());
                purchaseList.removeAll(deleteList);

                List<OrderInfo> deleteOrderInfoList = new ArrayList<>();
                for (OrderInfo o : orderInfoList) {
                    // Every stored order needs a non-null id, because equals is called on it. The
                    // pending check reads the argument, not o, so a pending argument keeps every
                    // stored order with that id.
                    if (o.getOrderId().equals(orderInfo.getOrderId())) {
                        if (!isDelayedPayment(orderInfo)) {
                            deleteOrderInfoList.add(o);
                            UniSdkUtils.d(TAG, "consume OrderInfo:" + o);
                        }
                    }
                }
                UniSdkUtils.d(TAG, "consume orderInfoList size:" + deleteOrderInfoList.size());

                orderInfoList.removeAll(deleteOrderInfoList);
                // Both files are rewritten even when nothing matched.
                writeObject();
                writeObjectOrderInfo();

                JSONObject extraJson = new JSONObject();
                try {
                    extraJson.putOpt("step", "Check_end");
                    extraJson.putOpt("func", "consume");
                    extraJson.put("res_code", 200);
                } catch (JSONException e) {
                    UniSdkUtils.d(TAG, "extraJson:" + e.getMessage());
                }
                saveClientLog(orderInfo, extraJson.toString());
            }
        } else {
            UniSdkUtils.e(TAG, getNotSupportTipStr());
        }
        orderType = 0;
    }

    /**
     * Parses orderEtc as JSON and returns true only when it has a purchaseState key equal to 4. A
     * null, empty or unparsable orderEtc, a missing key or any other value gives false. So with
     * orderEtc {purchaseState:4}, consume keeps the stored order.
     */
    private boolean isDelayedPayment(OrderInfo orderInfo) {
        if (orderInfo != null) {
            String orderEtc = orderInfo.getOrderEtc();
            if (!TextUtils.isEmpty(orderEtc)) {
                try {
                    JSONObject jsonObject = new JSONObject(orderEtc);
                    if (jsonObject.has("purchaseState")) {
                        int purchaseState = jsonObject.getInt("purchaseState");
                        // purchaseState 4 in the purchase JSON marks a pending payment
                        if (purchaseState == 4) {
                            return true;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Consumes by order id alone. The temporary order has no orderEtc, so only the payload rule
     * and the rules that compare originalJson, or its Base64 form, with the id can match a
     * purchase.
     */
    @Override
    public void removeCheckedOrders(String orderId) {
        OrderInfo orderInfo = new OrderInfo("undefine");
        orderInfo.setOrderId(orderId);
        consume(orderInfo);
    }

    /**
     * Rebuilds an OrderInfo with status 2 for every purchase still stored, so purchases not yet
     * consumed can be delivered again, including after a restart. Each order gets its product id
     * mapped back by resetPid, user data from the stored order whose id equals the purchase
     * payload, and the purchase JSON and signature as orderEtc and signature. Nothing is removed
     * here; consume or removeCheckedOrders does that.
     */
    @Override
    public List<OrderInfo> getCheckedOrders() {
        UniSdkUtils.d(TAG, "getCheckedOrders...");
        List<OrderInfo> result = new ArrayList<>();
        OrderInfo orderInfo;
        for (Purchase purchase : purchaseList) {
            UniSdkUtils.d(TAG, "getCheckedOrders:" + purchase.toString());
            orderInfo = new OrderInfo(purchase.getSku());

            resetPid(orderInfo, purchase);

            // Takes the user data of the first stored order whose id equals the payload. Without a
            // match, the user data stays empty and an error line is logged.
            for (OrderInfo info : orderInfoList) {
                if (info.getOrderId().equals(purchase.getDeveloperPayload())) {
                    orderInfo.setUserData(info.getUserData());
                    break;
                }
            }
            if (TextUtils.isEmpty(orderInfo.getUserData())) {
                UniSdkUtils.e(TAG, "orderInfo.getUserData() empty");
            } else {
                UniSdkUtils.d(TAG, "orderInfo.getUserData():" + orderInfo.getUserData());
            }

            // The order id is always replaced by the payload, which toUniPurchase leaves unset
            // when the billing purchase had no account identifiers.
            orderInfo.setOrderId(purchase.getDeveloperPayload());

            if (TextUtils.isEmpty(orderInfo.getUserName())) {
                orderInfo.setUserName(purchase.getAccountId());
            }
            orderInfo.setOrderEtc(purchase.getOriginalJson());
            orderInfo.setSignature(purchase.getSignature());
            orderInfo.setOrderStatus(2);
            orderInfo.setOrderChannel(getChannel());
            result.add(orderInfo);
        }
        return result;
    }

    /**
     * Maps a store id back to the game's registered product id. When the sku is already a
     * registered id, or no product list is loaded, the order keeps the sku and true is returned.
     * Otherwise each registered product's sdkPids is searched for a google_play entry equal to the
     * sku. Example: list {gold: {google_play: g.gold}} with sku g.gold sets productId gold and
     * returns true; with no match productId stays the sku and false is returned. The callers in
     * this class ignore the result.
     */
    private boolean resetPid(OrderInfo orderInfo, Purchase purchase) {
        boolean hasReg = true;
        Hashtable<String, OrderInfo.ProductInfo> pList = OrderInfo.getProductList();
        if (!OrderInfo.hasProduct(purchase.getSku()) && pList != null && !pList.isEmpty()) {
            UniSdkUtils.d(TAG, "check reg product id");
            hasReg = false;
            Iterator<String> it = pList.keySet().iterator();
            String regPid;
            Map<String, String> sdkPids;
            Iterator<String> it2;
            String k;
            while (it.hasNext()) {
                regPid = it.next();
                sdkPids = pList.get(regPid).sdkPids;
                if (sdkPids != null && !sdkPids.isEmpty()) {
                    UniSdkUtils.d(TAG, "sdkPids length:" + sdkPids.size());
                    for (it2 = sdkPids.keySet().iterator(); it2.hasNext(); ) {
                        k = it2.next();
                        if (k.equals(getChannel())) {
                            if (purchase.getSku().equals(sdkPids.get(k))) {
                                hasReg = true;
                                break;
                            }
                        }
                    }
                }
                if (hasReg) {
                    UniSdkUtils.d(TAG, "check reg product id:" + regPid);
                    orderInfo.setProductId(regPid);
                    break;
                }
            }
        }
        return hasReg;
    }

    /**
     * Dispatches JSON commands by methodId. getGiftcardOrder creates a gift card order from the
     * embedded orderInfo, querySkuDetails and getBillingConfigAsync run only with initRes, and any
     * other id is answered with NO_EXIST_METHOD. Any exception is answered with JSON_ERROR, but
     * extendFuncCallFormat sends those replies only when the request's channel is google_play.
     */
    @Override
    public void extendFunc(String params) {
        try {
            JSONObject jsonObject = new JSONObject(params);
            String methodId = jsonObject.optString("methodId");
            String channel = jsonObject.optString("channel");

            UniSdkUtils.d(TAG, "extendFunc:" + methodId);

            // A request naming another non-empty channel is ignored without a reply; a request
            // with no channel is handled.
            if (!TextUtils.isEmpty(channel) && !getChannel().equals(channel)) return;

            if ("getGiftcardOrder".equals(methodId)) {
                // optJSONObject returns null when orderInfo is missing, and calling toString on
                // that null throws into the outer catch, which replies JSON_ERROR.
                OrderInfo orderInfo = OrderInfo.jsonStr2Obj(jsonObject.optJSONObject("orderInfo").toString());
                if (orderInfo != null) {
                    giftcardGas3CreateOrder(orderInfo);
                } else {
                    UniSdkUtils.d(TAG, "extendFunc getGiftcardOrder orderInfo null");
                }
            } else if ("querySkuDetails".equals(methodId)) {
                if (initRes) {
                    querySkuDetails(jsonObject.optString("itemType"), jsonObject.optString("skus"), params);
                } else {
                    UniSdkUtils.e(TAG, getNotSupportTipStr());
                }
            } else if ("getBillingConfigAsync".equals(methodId)) {
                if (initRes) {
                    getBillingConfigAsync(jsonObject, true);
                } else {
                    UniSdkUtils.e(TAG, getNotSupportTipStr());
                }
            } else {
                extendFuncCallFormat(params, GoogleplayCode.NO_EXIST_METHOD);
            }
        } catch (Exception e) {
            extendFuncCallFormat(params, GoogleplayCode.JSON_ERROR);
            UniSdkUtils.d(TAG, "extendFunc JSONException:" + e.getMessage());
        }
    }

    /**
     * Fetches the billing configuration to learn the country code. From extendFunc, the request
     * JSON is sent back with the results added; after setup it is called with null and only logs.
     * Once the callback runs, respCode is always SUCCESS. errorCode carries SUCCESS's code with
     * countryCode when the response code is 0 and a config came back; otherwise errorCode is 1
     * with text describing both objects. With a null manager nothing happens and no reply is sent.
     */
    private void getBillingConfigAsync(JSONObject obj, final boolean fromExtendFunc) {
        try {
            // Builds a request object for the setup-time call so the callback has one to fill;
            // errors from put are ignored.
            if (obj == null) {
                obj = new JSONObject();
                try {
                    obj.put("methodId", "getBillingConfigAsync");
                    obj.put("channel", getChannel());
                } catch (Exception ex) {
                }
            }
            final JSONObject resultObject = obj;

            if (mBillingManager != null) {
                mBillingManager.getBillingConfigAsync(new BillingConfigResponseListener() {
                    @Override
                    public void onBillingConfigResponse(BillingResult billingResult, BillingConfig billingConfig) {
                        String countryCode = "";
                        try {
                            resultObject.put("respCode", GoogleplayCode.SUCCESS.getCode());
                            resultObject.put("respMsg", GoogleplayCode.SUCCESS.getMsg());

                            if (billingResult.getResponseCode() == 0 && billingConfig != null) {
                                countryCode = billingConfig.getCountryCode();

                                resultObject.put("countryCode", countryCode);
                                resultObject.put("errorCode", GoogleplayCode.SUCCESS.getCode());
                                resultObject.put("errorMsg", GoogleplayCode.SUCCESS.getMsg());
                            } else {
                                resultObject.put("errorCode", 1);
                                resultObject.put("errorMsg", "billingResult = " + billingResult + "; billingConfig = " + billingConfig);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            try {
                                resultObject.put("errorCode", 1);
                                resultObject.put("errorMsg", e.getMessage());
                            } catch (Exception ex) {
                            }
                        }

                        // Only extendFunc callers get a reply. The setup-time call goes to the
                        // client log alone, with func naming which path made it.
                        if (fromExtendFunc) {
                            extendFuncCall(resultObject.toString());
                        }


                        JSONObject extraJson = new JSONObject();
                        try {
                            extraJson.putOpt("step", "getBillingConfigAsync");
                            extraJson.putOpt("func", fromExtendFunc ? "fromExtendFunc" : "onBillingClientSetupFinished");
                            extraJson.putOpt("countryCode", countryCode);
                            extraJson.putOpt("raw_code", billingResult.getResponseCode());
                            extraJson.putOpt("raw_msg", billingResult);
                            extraJson.put("res_code", 200);
                        } catch (Exception e) {
                            UniSdkUtils.d(TAG, "extraJson:" + e.getMessage());
                        }
                        saveClientLog(null, extraJson.toString());
                    }
                });
            }

        } catch (Exception e) {
            // If starting the query throws, an extendFunc caller gets UNKNOWN_ERROR on its own
            // request object; the setup-time call only prints the error.
            e.printStackTrace();

            if (fromExtendFunc) {
                try {
                    obj.put("respCode", GoogleplayCode.UNKNOWN_ERROR.getCode());
                    obj.put("respMsg", GoogleplayCode.UNKNOWN_ERROR.getMsg());

                    extendFuncCall(obj.toString());
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Asks JfGas to create an order for a purchase that arrived without an order id, and its
     * callback always ends with checkOrderDone. orderType becomes 2 before the request, so the Jf
     * maps built for it carry order_type 2. A code of 200 sets the order id from sn; any other
     * code, or a reply that is not JSON, sets status 3 with a reason.
     */
    private void giftcardGas3CreateOrder(final OrderInfo orderInfo) {
        UniSdkUtils.d(TAG, "orderInfo pid:" + orderInfo.getProductId());
        JfGas gas = new JfGas((SdkBase) SdkMgr.getInst());

        orderType = 2;

        gas.createOrder(orderInfo, new JfGas.CreateOrderCallback() {
            @Override
            public void callbackResult(String retData) {
                try {
                    JSONObject json = new JSONObject(retData);
                    int code = json.optInt("code");

                    if (200 == code) {
                        String sn = json.optString("sn");
                        orderInfo.setOrderId(sn);
                    } else {
                        orderInfo.setOrderStatus(3);
                        orderInfo.setOrderErrReason("promo codes createorder fail, code: " + code);
                    }
                } catch (JSONException e) {
                    UniSdkUtils.e(TAG, "promo codes createorder fail:" + e.getMessage());
                    orderInfo.setOrderStatus(3);
                    orderInfo.setOrderErrReason("promo codes createorder throw exception");
                }
                checkOrderDone(orderInfo);
            }
        });
    }

    /**
     * Serves the extendFunc querySkuDetails command. The reply is the original request JSON plus
     * respCode, respMsg and result, where result is a JSON array encoded as a string, with one
     * object per returned product. An empty itemType or skus returns without any reply, while an
     * empty query result still replies SUCCESS with result [].
     */
    private void querySkuDetails(String itemType, String skus, final String jsonStrOrigin) {
        if (TextUtils.isEmpty(itemType)) {
            UniSdkUtils.d(TAG, "itemType is empty");
            return;
        }
        if (TextUtils.isEmpty(skus)) {
            UniSdkUtils.d(TAG, "skus is empty");
            return;
        }

        if (initRes) {
            // skus is a semicolon-separated list, so a;b queries two ids. String.split drops
            // trailing empty strings, so a;b; also gives two ids.
            String[] skuArr = skus.split(";");
            UniSdkUtils.d(TAG, "skuArr:" + Arrays.toString(skuArr));

            ArrayList<String> skuQueryArr = new ArrayList<>();
            for (String sku : skuArr) {
                skuQueryArr.add(sku);
            }

            if (!"subs".equalsIgnoreCase(itemType)) {
                itemType = "inapp";
            }

            UniSdkUtils.d(TAG, "itemType:" + itemType);

            if (!hasDisableProductDetails() && mBillingManager.areProductDetailsSupported()) {
                final String itemTypeFinal = itemType;
                mBillingManager.queryProductDetailsAsync(itemType, skuQueryArr, new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                        UniSdkUtils.d(TAG, "queryProductDetailsAsync responseCode:" + billingResult.getResponseCode());
                        try {
                            JSONObject jsonObject = new JSONObject(jsonStrOrigin);
                            JSONArray responseArray = new JSONArray();

                            if (productDetailsList != null && !productDetailsList.isEmpty()) {
                                UniSdkUtils.d(TAG, "ProductDetails list size:" + productDetailsList.size());

                                // Each product gets its basic fields and a price from the one-time
                                // offer or, failing that, the first subscription phase. A
                                // subscription also gets a subscriptionOfferDetails array that
                                // lists every offer with its tags and all of its pricing phases.
                                for (ProductDetails sd : productDetailsList) {
                                    JSONObject obj = new JSONObject();

                                    obj.put("productId", sd.getProductId());
                                    obj.put("title", sd.getTitle());
                                    obj.put("description", sd.getDescription());
                                    obj.put("productType", sd.getProductType());
                                    obj.put("name", sd.getName());

                                    ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails = sd.getOneTimePurchaseOfferDetails();
                                    if (oneTimePurchaseOfferDetails != null) {
                                        obj.put("price", oneTimePurchaseOfferDetails.getFormattedPrice());
                                        obj.put("priceAmountMicros", Long.toString(oneTimePurchaseOfferDetails.getPriceAmountMicros()));
                                        obj.put("priceCurrencyCode", oneTimePurchaseOfferDetails.getPriceCurrencyCode());
                                    }

                                    List<ProductDetails.SubscriptionOfferDetails> subscriptionDetails = sd.getSubscriptionOfferDetails();
                                    if (subscriptionDetails != null) {
                                        try {
                                            ProductDetails.SubscriptionOfferDetails subscriptionOfferDetails = subscriptionDetails.get(0);
                                            obj.put("price", subscriptionOfferDetails.getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice());
                                            obj.put("priceAmountMicros", Long.toString(subscriptionOfferDetails.getPricingPhases().getPricingPhaseList().get(0).getPriceAmountMicros()));
                                            obj.put("priceCurrencyCode", subscriptionOfferDetails.getPricingPhases().getPricingPhaseList().get(0).getPriceCurrencyCode());
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        JSONArray offerDetailArray = new JSONArray();
                                        for (ProductDetails.SubscriptionOfferDetails details : subscriptionDetails) {
                                            JSONObject offerObj = new JSONObject();

                                            offerObj.put("offerId", details.getOfferId());
                                            offerObj.put("offerToken", details.getOfferToken());
                                            offerObj.put("basePlanId", details.getBasePlanId());

                                            JSONArray offerTagsArray = new JSONArray();
                                            List<String> offerTags = details.getOfferTags();
                                            if (offerTags != null && !offerTags.isEmpty()) {

                                                for (String tag : offerTags) {
                                                    offerTagsArray.put(tag);
                                                }
                                            }
                                            offerObj.putOpt("offerTags", offerTagsArray);

                                            JSONArray pricingPhasesArray = new JSONArray();
                                            ProductDetails.PricingPhases pricingPhases = details.getPricingPhases();
                                            if (pricingPhases != null) {
                                                List<ProductDetails.PricingPhase> pricingPhaseList = pricingPhases.getPricingPhaseList();
                                                if (pricingPhaseList != null) {
                                                    for (ProductDetails.PricingPhase phase : pricingPhaseList) {
                                                        JSONObject phaseObj = new JSONObject();

                                                        phaseObj.put("formattedPrice", phase.getFormattedPrice());
                                                        phaseObj.put("priceCurrencyCode", phase.getPriceCurrencyCode());
                                                        phaseObj.put("priceAmountMicros", Long.toString(phase.getPriceAmountMicros()));
                                                        phaseObj.put("billingPeriod", phase.getBillingPeriod());
                                                        // billingCycleCount and recurrenceMode are copied as
                                                        // the library's int values without translation, and
                                                        // billingPeriod as the library's period text.
                                                        phaseObj.put("billingCycleCount", phase.getBillingCycleCount());
                                                        phaseObj.put("recurrenceMode", phase.getRecurrenceMode());

                                                        pricingPhasesArray.put(phaseObj);
                                                    }
                                                }
                                            }
                                            offerObj.putOpt("pricingPhases", pricingPhasesArray);

                                            offerDetailArray.put(offerObj);
                                        }

                                        obj.putOpt("subscriptionOfferDetails", offerDetailArray);
                                    }

                                    responseArray.put(obj);

                                    // Every returned product is cached, so a later checkOrder for
                                    // any of these ids uses the cache path.
                                    productDetailsMap.put(sd.getProductId(), sd);
                                    if (sd != null) {
                                        UniSdkUtils.d(TAG, "original " + sd.toString());
                                    }
                                    UniSdkUtils.d(TAG, obj.toString());
                                }
                            }

                            jsonObject.put("respCode", GoogleplayCode.SUCCESS.getCode());
                            jsonObject.put("respMsg", GoogleplayCode.SUCCESS.getMsg());
                            jsonObject.put("result", responseArray.toString());
                            extendFuncCall(jsonObject.toString());
                        } catch (JSONException e) {
                            // A JSONException while building the reply drops this result and
                            // repeats the query through the SkuDetails path, which then sends the
                            // reply.
                            e.printStackTrace();
                            querySkuDetailsCompat(itemTypeFinal, jsonStrOrigin, skuQueryArr);
                        }
                    }
                });
            } else {
                querySkuDetailsCompat(itemType, jsonStrOrigin, skuQueryArr);
            }
        } else {
            UniSdkUtils.e(TAG, getNotSupportTipStr());
        }
    }

    /**
     * SkuDetails form of the extendFunc reply. Each sku gets productId, price, micros, currency,
     * title and description and is cached in skuDetailsMap. The reply carries SUCCESS even when
     * the list is empty, and only a JSONException turns it into a JSON_ERROR reply.
     */
    private void querySkuDetailsCompat(String itemType, final String jsonStrOrigin, ArrayList<String> skuQueryArr) {
        mBillingManager.querySkuDetailsAsync(itemType, skuQueryArr, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                UniSdkUtils.d(TAG, "responseCode:" + billingResult.getResponseCode());

                try {
                    JSONObject jsonObject = new JSONObject(jsonStrOrigin);
                    JSONArray responseArray = new JSONArray();

                    if (skuDetailsList != null && !skuDetailsList.isEmpty()) {
                        for (SkuDetails sd : skuDetailsList) {
                            UniSdkUtils.d(TAG, "SkuDetails list size:" + skuDetailsList.size());

                            JSONObject obj = new JSONObject();
                            obj.put("productId", sd.getSku());
                            obj.put("price", sd.getPrice());
                            obj.put("priceAmountMicros", Long.toString(sd.getPriceAmountMicros()));
                            obj.put("priceCurrencyCode", sd.getPriceCurrencyCode());
                            obj.put("title", sd.getTitle());
                            obj.put("description", sd.getDescription());

                            responseArray.put(obj);

                            skuDetailsMap.put(sd.getSku(), sd);
                            SkuDetailsInfo i = new SkuDetailsInfo(sd.getSku(), sd.getType(), sd.getPrice(), Long.toString(sd.getPriceAmountMicros()), sd.getPriceCurrencyCode(), sd.getTitle(), sd.getDescription());
                            UniSdkUtils.d(TAG, i.toString());
                        }
                    }
                    jsonObject.put("respCode", GoogleplayCode.SUCCESS.getCode());
                    jsonObject.put("respMsg", GoogleplayCode.SUCCESS.getMsg());
                    jsonObject.put("result", responseArray.toString());
                    extendFuncCall(jsonObject.toString());

                } catch (JSONException e) {
                    extendFuncCallFormat(jsonStrOrigin, GoogleplayCode.JSON_ERROR);
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Listener callback for the end of billing setup. Code 0 enables billing and logs the
     * supported features, while any other code sets initRes to false. GOOGLE_PLAY_INITRES (1 or 0)
     * and GOOGLE_PLAY_INIT_CODE are published as props, and getNotSupportTipStr appends the code
     * to its tip.
     */
    @Override
    public void onBillingClientSetupFinished() {
        int billingClientResponseCode = mBillingManager.getBillingClientResponseCode();

        UniSdkUtils.d(TAG, "onBillingClientSetupFinished code:" + billingClientResponseCode);

        if (billingClientResponseCode == 0) {
            initRes = true;
            uploadFeaturesInfo();
            // 谷歌支付 初始化成功后 ， 调用一次获取配置的接口
            getBillingConfigAsync(null, false);
        } else {
            initRes = false;
        }

        GamerInterface mgr = SdkMgr.getInst();
        mgr.setPropInt("GOOGLE_PLAY_INITRES", initRes ? 1 : 0);
        mgr.setPropInt("GOOGLE_PLAY_INIT_CODE", billingClientResponseCode);
    }

    /**
     * Only logs the result. Stored purchases are removed by consume, not here.
     */
    @Override
    public void onConsumeFinished(String token, BillingResult result) {
        UniSdkUtils.d(TAG, "onConsumeFinished. token: " + token + ", rspCode: " + result.getResponseCode() + ", rspMsg:" + result.getDebugMessage());
    }

    /**
     * Only logs the acknowledgement result; local state is not changed.
     */
    @Override
    public void onAcknowledgePurchaseFinished(String token, BillingResult result) {
        UniSdkUtils.d(TAG, "onAcknowledgePurchaseFinished. token: " + token + ", rspCode: " + result.getResponseCode() + ", rspMsg:" + result.getDebugMessage());
    }

    /**
     * Handles the result of a purchase flow. On code 0, new purchases are stored and persisted.
     * Each one becomes an OrderInfo with status 2, is filled from its stored order, is consumed or
     * acknowledged, and is passed to checkOrderDone. Purchases with an empty payload go to
     * onQueryPurchasesAsyncFinished when their billing object is found. On any other code,
     * mCheckOrderInfo gets status 11 for code 1 and 3 otherwise, is removed from the stored orders
     * and is reported.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<com.android.billingclient.api.Purchase> purchases) {
        int resultCode = billingResult.getResponseCode();
        String rspMsg = billingResult.getDebugMessage();
        JSONObject extraJson = new JSONObject();
        // This callback can run when no checkOrder set mCheckOrderInfo. A generic order keeps the
        // logging and failure paths from using null.
        if (mCheckOrderInfo == null) {
            mCheckOrderInfo = new OrderInfo(getChannel() + "_checkOrderInfo");
        }
        try {
            extraJson.putOpt("step", "UpdateTransaction");
            extraJson.putOpt("func", "onPurchasesUpdated");
            extraJson.putOpt("raw_code", resultCode);
            extraJson.putOpt("raw_msg", rspMsg);
            extraJson.put("res_code", 100);
        } catch (JSONException e) {
            UniSdkUtils.d(TAG, "extraJson:" + e.getMessage());
        }
        saveClientLog(mCheckOrderInfo, extraJson.toString());

        if (resultCode == 0) {
            // toUniPurchase skips purchases already stored with the same token and JSON, so a
            // repeated callback does not duplicate them, and only these new ones are reported
            // below.
            List<Purchase> purchaseList1 = toUniPurchase(purchases);
            purchaseList.addAll(purchaseList1);
            writeObject();

            UniSdkUtils.d(TAG, "Before search mCheckOrderInfo = " + mCheckOrderInfo);
            //这里可能有问题， 本地存储的 OrderInfo  可能会有多个 需要找到和本地存储的Purchase 一致的 OrderInfo
            for (OrderInfo orderInfo : orderInfoList) {
                for (Purchase purchase : purchaseList1) {
                    if (orderInfo.getOrderId().equals(purchase.getDeveloperPayload())) {
                        mCheckOrderInfo = orderInfo;
                        break;
                    }
                }
            }
            UniSdkUtils.d(TAG, "After search mCheckOrderInfo = " + mCheckOrderInfo);

            try {
                extraJson.putOpt("step", "UpdateTransaction");
                extraJson.putOpt("func", "onPurchasesUpdated");
                extraJson.putOpt("raw_code", resultCode);
                extraJson.putOpt("raw_msg", rspMsg);
                extraJson.put("res_code", 200);
            } catch (JSONException e) {
                UniSdkUtils.d(TAG, "extraJson:" + e.getMessage());
            }
            saveClientLog(mCheckOrderInfo, extraJson.toString());
            UniSdkUtils.d(TAG, "PurchasesUpdate count:" + purchaseList1.size());
            for (Purchase p : purchaseList1) {
                // An empty payload is what toUniPurchase leaves when the purchase had no account
                // identifiers. Such a purchase is routed through onQueryPurchasesAsyncFinished and
                // skipped here. If its billing object cannot be found, it falls through to the
                // normal handling with no order id.
                if (TextUtils.isEmpty(p.getDeveloperPayload())) {
                    UniSdkUtils.d(TAG, "onPurchasesUpdated DeveloperPayload is null");
                    try {
                        extraJson.putOpt("step", "UpdateTransaction");
                        extraJson.putOpt("func", "onPurchasesUpdated");
                        extraJson.putOpt("raw_code", resultCode);
                        extraJson.putOpt("raw_msg", rspMsg);
                        extraJson.put("res_code", 201);
                    } catch (JSONException e) {
                        UniSdkUtils.d(TAG, "extraJson:" + e.getMessage());
                    }
                    saveClientLog(mCheckOrderInfo, extraJson.toString());

                    List<com.android.billingclient.api.Purchase> list = new ArrayList<>();
                    com.android.billingclient.api.Purchase googlePurchase = getGooglePurchase4UniPurchase(p, purchases);
                    if (googlePurchase != null) {
                        list.add(googlePurchase);
                        // onQueryPurchasesAsyncFinished runs toUniPurchase again on this single
                        // purchase. The purchase is already stored, so nothing is added, and that
                        // method then reports every stored purchase through subGiftcard.
                        onQueryPurchasesAsyncFinished(billingResult, list);
                        continue;
                    } else {
                        UniSdkUtils.d(TAG, "onPurchasesUpdated googlePurchase is null");
                        try {
                            extraJson.putOpt("step", "UpdateTransaction");
                            extraJson.putOpt("func", "onPurchasesUpdated");
                            extraJson.putOpt("raw_code", resultCode);
                            extraJson.putOpt("raw_msg", rspMsg);
                            extraJson.put("res_code", 401);
                        } catch (JSONException e) {
                            UniSdkUtils.d(TAG, "extraJson:" + e.getMessage());
                        }
                        saveClientLog(mCheckOrderInfo, extraJson.toString());
                    }
                }

                // 这里需要CLONE 一次 ，不能 影响 原始的 mCheckOrderInfo
                OrderInfo orderInfo = new OrderInfo(p.getSku());
                // resetPid replaces the sku with the registered product id when one maps to it, so
                // the game receives its own id.
                resetPid(orderInfo, p);

                if (!TextUtils.isEmpty(p.getDeveloperPayload())) {
                    // Copies user data and every non-empty identity field from the stored order
                    // whose id equals the payload. A stored order with QR code parameters also
                    // marks this order as a web payment.
                    for (OrderInfo localOrderInfo : orderInfoList) {
                        if (localOrderInfo.getOrderId().equals(p.getDeveloperPayload())) {
                            orderInfo.setUserData(localOrderInfo.getUserData());
                            if (!TextUtils.isEmpty(localOrderInfo.getJfExtInfo())) {
                                orderInfo.setJfExtInfo(localOrderInfo.getJfExtInfo());
                            }
                            if (!TextUtils.isEmpty(localOrderInfo.getUid())) {
                                orderInfo.setUid(localOrderInfo.getUid());
                            }
                            if (!TextUtils.isEmpty(localOrderInfo.getAid())) {
                                orderInfo.setAid(localOrderInfo.getAid());
                            }
                            if (!TextUtils.isEmpty(localOrderInfo.getServerId())) {
                                orderInfo.setServerId(localOrderInfo.getServerId());
                            }
                            if (!TextUtils.isEmpty(localOrderInfo.getUserName())) {
                                orderInfo.setUserName(localOrderInfo.getUserName());
                            }
                            if (!TextUtils.isEmpty(localOrderInfo.getQrCodeParams())) {
                                orderInfo.setQrCodeParams(localOrderInfo.getQrCodeParams());
                                orderInfo.setIsWebPayment(true);
                            }
                            break;
                        }
                    }
                }
                if (TextUtils.isEmpty(orderInfo.getUserData())) {
                    UniSdkUtils.e(TAG, "orderInfo.getUserData() empty");
                } else {
                    UniSdkUtils.d(TAG, "orderInfo.getUserData():" + orderInfo.getUserData());
                }

                UniSdkUtils.d(TAG, "onPurchasesUpdated, p=" + p.toString());
                UniSdkUtils.d(TAG, "onPurchasesUpdated, mCheckOrderInfo=" + mCheckOrderInfo.toString());

                if (!TextUtils.isEmpty(p.getDeveloperPayload())) {
                    UniSdkUtils.d(TAG, "onPurchasesUpdated DeveloperPayload is not null");
                    orderInfo.setOrderId(p.getDeveloperPayload());
                }

                if (TextUtils.isEmpty(orderInfo.getUserName())) {
                    orderInfo.setUserName(p.getAccountId());
                }

                orderInfo.setOrderEtc(p.getOriginalJson());
                orderInfo.setSignature(p.getSignature());
                orderInfo.setOrderChannel(getChannel());
                orderInfo.setOrderStatus(2);

                UniSdkUtils.d(TAG, "onPurchasesUpdated, orderInfo=" + orderInfo.toString());

                // Only a PURCHASED purchase is consumed (inapp) or acknowledged (subs, when not
                // yet acknowledged). Purchases in other states are still reported with status 2
                // but left untouched.
                if (p.getPurchaseState() == com.android.billingclient.api.Purchase.PurchaseState.PURCHASED) {
                    String type = getItemType(orderInfo);
                    if ("inapp".equals(type)) {
                        consumeAsync(p);
                    } else if ("subs".equals(type)) {
                        if (!p.isAcknowledged()) {
                            acknowledgePurchase(p);
                        }
                    }
                }
                // checkOrderDone runs for every new purchase after the consume or acknowledge
                // request is sent but before its result arrives, and log code 300 follows.
                checkOrderDone(orderInfo);

                try {
                    extraJson.putOpt("step", "UpdateTransaction");
                    extraJson.putOpt("func", "onPurchasesUpdated");
                    extraJson.putOpt("raw_code", resultCode);
                    extraJson.putOpt("raw_msg", rspMsg);
                    extraJson.put("res_code", 300);
                } catch (JSONException e) {
                    UniSdkUtils.d(TAG, "extraJson:" + e.getMessage());
                }
                saveClientLog(orderInfo, extraJson.toString());
            }
        } else {
            // Code 1 gives status 11. Code 7 also calls queryInventory, and code 7 and every other
            // non-zero code give status 3.
            if (resultCode == 1) {
                this.mCheckOrderInfo.setOrderStatus(11);
                this.mCheckOrderInfo.setOrderErrReason("user cancelled the purchase flow");
                UniSdkUtils.d(TAG, "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
            } else {
                // item already owned
                if (resultCode == 7) {

                    queryInventory();
                }
                this.mCheckOrderInfo.setOrderStatus(3);
                this.mCheckOrderInfo.setOrderErrReason("got unknown resultCode: " + resultCode);
                UniSdkUtils.d(TAG, "onPurchasesUpdated() got unknown resultCode: " + resultCode);
            }

            try {
                extraJson.putOpt("step", "UpdateTransaction");
                extraJson.putOpt("func", "onPurchasesUpdated");
                extraJson.putOpt("raw_code", resultCode);
                extraJson.putOpt("raw_msg", rspMsg);
                extraJson.put("res_code", 400);
            } catch (JSONException e) {
                UniSdkUtils.d(TAG, "extraJson:" + e.getMessage());
            }
            saveClientLog(mCheckOrderInfo, extraJson.toString());

            UniSdkUtils.d(TAG, "orderInfoList.remove(orderInfo)");
            // The failed order is removed from the stored list by OrderInfo equality and the file
            // is rewritten, so a later purchase cannot be matched to it.
            if (mCheckOrderInfo != null) {
                orderInfoList.remove(mCheckOrderInfo);
                writeObjectOrderInfo();
            }
            checkOrderDone(mCheckOrderInfo);
        }
    }

    /**
     * Reports one stored purchase found by the restore query. It copies the stored order's data as
     * onPurchasesUpdated does, sets status 10, and consumes or acknowledges a PURCHASED purchase.
     * It then gives the order an id before checkOrderDone. With UNISDK_JF_GAS3, an empty id comes
     * from JfGas, either directly or after first asking the game through extendFuncCall when
     * ENABLE_GET_GIFTCATD_ORDER is 1. Without it, an id is generated locally.
     */
    private void subGiftcard(OrderInfo orderInfo, Purchase p, JSONObject extraJson) {
        UniSdkUtils.d(TAG, "subGiftcard...");
        for (OrderInfo localOrderInfo : orderInfoList) {
            if (localOrderInfo.getOrderId().equals(p.getDeveloperPayload())) {
                orderInfo.setUserData(localOrderInfo.getUserData());
                if (!TextUtils.isEmpty(localOrderInfo.getJfExtInfo())) {
                    orderInfo.setJfExtInfo(localOrderInfo.getJfExtInfo());
                }
                if (!TextUtils.isEmpty(localOrderInfo.getUid())) {
                    orderInfo.setUid(localOrderInfo.getUid());
                }
                if (!TextUtils.isEmpty(localOrderInfo.getAid())) {
                    orderInfo.setAid(localOrderInfo.getAid());
                }
                if (!TextUtils.isEmpty(localOrderInfo.getServerId())) {
                    orderInfo.setServerId(localOrderInfo.getServerId());
                }
                if (!TextUtils.isEmpty(localOrderInfo.getUserName())) {
                    orderInfo.setUserName(localOrderInfo.getUserName());
                }
                if (!TextUtils.isEmpty(localOrderInfo.getQrCodeParams())) {
                    orderInfo.setQrCodeParams(localOrderInfo.getQrCodeParams());
                    orderInfo.setIsWebPayment(true);
                }
                break;
            }
        }

        if (TextUtils.isEmpty(orderInfo.getUserData())) {
            UniSdkUtils.e(TAG, "orderInfo.getUserData() empty");
        } else {
            UniSdkUtils.d(TAG, "orderInfo.getUserData():" + orderInfo.getUserData());
        }

        orderInfo.setOrderId(p.getDeveloperPayload());
        orderInfo.setOrderEtc(p.getOriginalJson());
        orderInfo.setSignature(p.getSignature());
        orderInfo.setOrderStatus(10);
        orderInfo.setOrderChannel(getChannel());
        // extraJson is logged as passed in, with no step of its own, before the purchase is
        // consumed or acknowledged.
        saveClientLog(orderInfo, extraJson.toString());

        if(p.getPurchaseState() == com.android.billingclient.api.Purchase.PurchaseState.PURCHASED) {
            String type = getItemType(orderInfo);
            if ("inapp".equals(type)) {
                consumeAsync(p);
            } else if ("subs".equals(type)) {
                if (!p.isAcknowledged()) {
                    acknowledgePurchase(p);
                }
            }
        }

        if (SdkMgr.getInst().hasFeature("UNISDK_JF_GAS3")) {
            UniSdkUtils.d(TAG, "using gas3");

            if (TextUtils.isEmpty(orderInfo.getOrderId())) {
                if (1 == SdkMgr.getInst().getPropInt("ENABLE_GET_GIFTCATD_ORDER", 0)) {
                    // getGiftcardOrder step 1
                    JSONObject orderJson = new JSONObject();
                    // The game receives methodId getGiftcardOrder with the order as JSON, and
                    // extendFunc's getGiftcardOrder branch leads to giftcardGas3CreateOrder, which
                    // completes the order. If that JSON cannot be built, the order is created
                    // directly.
                    try {
                        orderJson.putOpt("methodId", "getGiftcardOrder");
                        orderJson.putOpt("orderInfo", OrderInfo.obj2Json(orderInfo));
                        extendFuncCall(orderJson.toString());
                    } catch (JSONException e) {
                        UniSdkUtils.d(TAG, "extendFuncCall getGiftcardOrder exception");
                        e.printStackTrace();
                        giftcardGas3CreateOrder(orderInfo);
                    }
                } else {
                    giftcardGas3CreateOrder(orderInfo);
                }
            } else {
                // With UNISDK_JF_GAS3 and an id already present, the order is reported as it is.
                checkOrderDone(orderInfo);
            }
        } else {
            UniSdkUtils.d(TAG, "using gas2");
            if (TextUtils.isEmpty(orderInfo.getOrderId())) {
                UniSdkUtils.d(TAG, "gen unisdkOrderId");
                // Without UNISDK_JF_GAS3, the id is giftcard_ followed by the store's order id
                // when there is one, or by a random UUID; for store order id A1 the id becomes
                // giftcard_A1. A purchase that already has a payload keeps it.
                String unisdkOrderId = "giftcard_" + UUID.randomUUID().toString();
                if (!TextUtils.isEmpty(p.getOrderId())) {
                    UniSdkUtils.d(TAG, "unisdkOrderId = google play order id");
                    unisdkOrderId = "giftcard_" + p.getOrderId();
                }
                orderInfo.setOrderId(unisdkOrderId);
            }
            checkOrderDone(orderInfo);
        }
    }

    /**
     * Handles the owned-purchases query. A non-zero code is logged and nothing else happens.
     * Otherwise new purchases are stored and persisted, and then every purchase in purchaseList,
     * not only the new ones, is mapped to the game's product id and reported through subGiftcard.
     * A purchase still stored from before is therefore reported again on each call.
     */
    @Override
    public void onQueryPurchasesAsyncFinished(BillingResult result, List<com.android.billingclient.api.Purchase> inventory) {
        UniSdkUtils.d(TAG, "Query inventory finished.");

        int resultCode = result.getResponseCode();
        String rspMsg = result.getDebugMessage();

        JSONObject extraJson = new JSONObject();
        try {
            extraJson.putOpt("step", "QueryInventoryFinishedListener");
            extraJson.putOpt("func", "onQueryPurchasesAsyncFinished");
            extraJson.putOpt("raw_code", resultCode);
            extraJson.putOpt("raw_msg", rspMsg);
            extraJson.putOpt("channel", getChannel());
            extraJson.put("res_code", 100);
        } catch (JSONException e) {
            UniSdkUtils.d(TAG, "extraJson:" + e.getMessage());
        }
        saveClientLog(null, extraJson.toString());

        if (resultCode != 0) {
            try {
                extraJson.putOpt("step", "QueryInventoryFinishedListener");
                extraJson.putOpt("func", "onQueryPurchasesAsyncFinished");
                extraJson.putOpt("raw_code", resultCode);
                extraJson.putOpt("raw_msg", rspMsg);
                extraJson.put("res_code", 400);
            } catch (JSONException e) {
                UniSdkUtils.d(TAG, "extraJson:" + e.getMessage());
            }
            saveClientLog(null, extraJson.toString());
            UniSdkUtils.d(TAG, "Failed to query inventory, resultCode:" + resultCode);
            return;
        }

        // Only purchases not already stored are appended, using the same token and JSON test as in
        // onPurchasesUpdated.
        List<Purchase> purchaseList1 = toUniPurchase(inventory);
        UniSdkUtils.d(TAG, "Query inventory count:" + purchaseList1.size());

        purchaseList.addAll(purchaseList1);
        writeObject();

        try {
            extraJson.putOpt("step", "QueryInventoryFinishedListener");
            extraJson.putOpt("func", "onQueryPurchasesAsyncFinished");
            extraJson.putOpt("raw_code", resultCode);
            extraJson.putOpt("raw_msg", rspMsg);
            extraJson.put("raw_size", purchaseList1.size());
            extraJson.put("res_code", 200);
        } catch (JSONException e) {
            UniSdkUtils.d(TAG, "extraJson:" + e.getMessage());
        }
        saveClientLog(null, extraJson.toString());
        // raw_size is dropped so that later entries logged from the shared extraJson do not carry
        // it.
        if (extraJson.has("raw_size")) {
            extraJson.remove("raw_size");
        }

        for (final Purchase mP : purchaseList) {
            UniSdkUtils.d(TAG, "checkOrderDone inventory:" + mP.toString());
            OrderInfo orderInfo = new OrderInfo(mP.getSku());

            // When a product list is loaded, the store id is mapped to a registered id inline,
            // with the same search as resetPid but while holding the list's lock, and the purchase
            // is reported right away.
            Hashtable<String, OrderInfo.ProductInfo> pList = OrderInfo.getProductList();
            if (pList != null && !pList.isEmpty()) {
                if (!OrderInfo.hasProduct(mP.getSku())) {
                    UniSdkUtils.d(TAG, "check reg product id");
                    synchronized (pList) {
                        boolean hasReg = false;
                        for (String regPid : pList.keySet()) {
                            Map<String, String> sdkPids = pList.get(regPid).sdkPids;
                            if (sdkPids != null && !sdkPids.isEmpty()) {
                                UniSdkUtils.d(TAG, "sdkPids length:" + sdkPids.size());
                                for (String channel : sdkPids.keySet()) {
                                    if (channel.equals(getChannel())) {
                                        if (mP.getSku().equals(sdkPids.get(channel))) {
                                            hasReg = true;
                                            break;
                                        }
                                    }
                                }
                            }
                            if (hasReg) {
                                UniSdkUtils.d(TAG, "check reg product id:" + regPid);
                                orderInfo.setProductId(regPid);
                                break;
                            }
                        }
                    }
                }
                subGiftcard(orderInfo, mP, extraJson);
            } else {
                // With no product list yet, JfGas.queryProduct is called once per stored purchase,
                // and the mapping and the report happen in its callback. These callbacks can
                // finish after this method has already logged code 300.
                UniSdkUtils.d(TAG, "pList is empty, call gas3.queryProduct...");
                // Get PID List
                JfGas gas = new JfGas((SdkBase) SdkMgr.getInst());

                // The callback shares this method's extraJson, so step and func hold whatever was
                // written last when it runs, and it then sets res_code 500 itself.
                final JSONObject extraJsonFinal = extraJson;

                gas.queryProduct(new JfGas.QueryProductCallback() {
                    @Override
                    public void callbackResult() {
                        UniSdkUtils.d(TAG, "check reg product id on callbackResult");
                        Hashtable<String, OrderInfo.ProductInfo> pList = OrderInfo.getProductList();
                        UniSdkUtils.d(TAG, "mP.getSku()=" + mP.getSku() + ", pList.size()=" + (pList == null ? 0 : pList.size()));
                        if (!OrderInfo.hasProduct(mP.getSku()) && pList != null && !pList.isEmpty()) {
                            for (String regPid : pList.keySet()) {
                                Map<String, String> sdkPids = pList.get(regPid).sdkPids;
                                UniSdkUtils.d(TAG, "regPid=" + regPid + "sdkPids=" + sdkPids);
                                boolean hasReg = false;
                                if (sdkPids != null && !sdkPids.isEmpty()) {
                                    UniSdkUtils.d(TAG, "sdkPids length:" + sdkPids.size());
                                    for (String channel : sdkPids.keySet()) {
                                        if (channel.equals(getChannel())) {
                                            if (mP.getSku().equals(sdkPids.get(channel))) {
                                                hasReg = true;
                                                break;
                                            }
                                        }
                                    }
                                }
                                if (hasReg) {
                                    UniSdkUtils.d(TAG, "check reg product id:" + regPid);
                                    orderInfo.setProductId(regPid);
                                    break;
                                }
                            }
                        }
                        subGiftcard(orderInfo, mP, extraJsonFinal);

                        try {
                            extraJsonFinal.putOpt("step", "QueryInventoryFinishedListener");
                            extraJsonFinal.putOpt("func", "QueryProductCallback.callbackResult");
                            extraJsonFinal.put("res_code", 500);
                        } catch (JSONException e) {
                            UniSdkUtils.d(TAG, "extraJson:" + e.getMessage());
                        }
                        saveClientLog(null, extraJsonFinal.toString());
                    }
                });
            }
        }

        try {
            extraJson.putOpt("step", "QueryInventoryFinishedListener");
            extraJson.putOpt("func", "QueryInventoryFinishedListener.onQueryInventoryFinished");
            extraJson.putOpt("raw_code", resultCode);
            extraJson.putOpt("raw_msg", rspMsg);
            extraJson.put("res_code", 300);
        } catch (JSONException e) {
            UniSdkUtils.d(TAG, "extraJson:" + e.getMessage());
        }
        saveClientLog(null, extraJson.toString());
        UniSdkUtils.d(TAG, "Initial inventory query finished; checkOrderDone");
    }

    /**
     * Passes the token and payload to the manager; the outcome arrives in
     * onAcknowledgePurchaseFinished, which only logs it.
     */
    private void acknowledgePurchase(Purchase p) {
        mBillingManager.acknowledgePurchase(p.getToken(), p.getDeveloperPayload());
    }

    /**
     * Passes the token and payload to the manager; the outcome arrives in onConsumeFinished, which
     * only logs it.
     */
    private void consumeAsync(Purchase p) {
        mBillingManager.consumeAsync(p.getToken(), p.getDeveloperPayload());
    }

    /**
     * Converts billing purchases into this class's Purchase objects. It leaves out any purchase
     * whose token and original JSON both match, ignoring case, one already in the field
     * purchaseList; the local list of the same name holds only the new ones. Null or empty input
     * returns an empty list.
     */
    private List<Purchase> toUniPurchase(List<com.android.billingclient.api.Purchase> purchases) {
        List<Purchase> purchaseList = new ArrayList<>();
        if (purchases != null && !purchases.isEmpty()) {
            UniSdkUtils.d(TAG, "toUniPurchase, purchases > 0");
            for (com.android.billingclient.api.Purchase p : purchases) {

                //go through local list
                boolean isExisted = false;
                for (Purchase p1 : this.purchaseList) {
                    if (p1.getToken().equalsIgnoreCase(p.getPurchaseToken())) {
                        if (p1.getOriginalJson().equalsIgnoreCase(p.getOriginalJson())) {
                            isExisted = true;
                            break;
                        }
                    }
                }

                if (!isExisted) {
                    Purchase purchase = new Purchase();
                    if (p.getAccountIdentifiers() != null) { // none on a purchase made without them, e.g. a redeemed promo code
                        purchase.setDeveloperPayload(p.getAccountIdentifiers().getObfuscatedProfileId());
                        purchase.setAccountId(p.getAccountIdentifiers().getObfuscatedAccountId());
                    }
                    purchase.setOrderId(p.getOrderId());
                    purchase.setOriginalJson(p.getOriginalJson());
                    purchase.setPackageName(p.getPackageName());
                    purchase.setPurchaseState(p.getPurchaseState());
                    purchase.setPurchaseTime(p.getPurchaseTime());
                    purchase.setSignature(p.getSignature());
                    List<String> products = p.getProducts();
                    // sku is set only when the purchase holds exactly one product. For any other
                    // count it stays unset and only a debug line is written.
                    if (products.size() == 1) {
                        purchase.setSku(products.get(0));
                    } else {
                        UniSdkUtils.d(TAG,"Google Play Billing get Products is Error: size: " + products.size() + " list: " + products);
                    }
                    purchase.setToken(p.getPurchaseToken());
                    purchase.setAcknowledged(p.isAcknowledged());
                    purchase.setAutoRenewing(p.isAutoRenewing());

                    purchaseList.add(purchase);
                }
            }
        }
        return purchaseList;
    }

    /**
     * Sends a request back with an error code, but only when its channel field equals google_play.
     * Requests with another channel or none, and params that are not JSON, get no reply.
     */
    private void extendFuncCallFormat(String params, GoogleplayCode errCode) {
        try {
            JSONObject paramsJson = new JSONObject(params);
            String channel = paramsJson.optString("channel");
            if (CHANNEL.equals(channel)) {
                paramsJson.put("respCode", errCode.getCode());
                paramsJson.put("respMsg", errCode.getMsg());
                extendFuncCall(paramsJson.toString());
            }
        } catch (JSONException e) {
            UniSdkUtils.d(TAG, "extendFuncCallFormat JSONException:" + e.getMessage());
        }
    }

    /**
     * Finds the billing purchase with the same token and original JSON, ignoring case, or returns
     * null. onPurchasesUpdated uses it to recover the library object for a purchase with no
     * payload.
     */
    private com.android.billingclient.api.Purchase getGooglePurchase4UniPurchase(Purchase p1, List<com.android.billingclient.api.Purchase> purchases) {
        for (com.android.billingclient.api.Purchase p : purchases) {
            if (p.getPurchaseToken().equalsIgnoreCase(p1.getToken())) {
                if (p.getOriginalJson().equalsIgnoreCase(p1.getOriginalJson())) {
                    return p;
                }
            }
        }
        return null;
    }

    /**
     * True when the DISABLE_PRODUCT_DETAILS feature is set, which sends checkOrder and both query
     * paths to SkuDetails. It is false when SdkMgr has no instance.
     */
    private boolean hasDisableProductDetails() {
        boolean res = false;
        if (SdkMgr.getInst() != null) {
            res = SdkMgr.getInst().hasFeature("DISABLE_PRODUCT_DETAILS");
        }
        UniSdkUtils.d(TAG, "DISABLE_PRODUCT_DETAILS = " + res);
        return res;
    }

    /**
     * Logout, the manager screen and the user info upload have nothing to do for this channel, so
     * each returns at once.
     */
    @Override
    public void logout() {
        return;
    }

    @Override
    public void openManager() {
        return;
    }

    @Override
    public void upLoadUserInfo() {
        return;
    }

    /**
     * The google_play key returned here selects this store's entries in sdkPids, channelGoodsTypes
     * and the registered product list.
     */
    @Override
    public String getChannel() {
        return CHANNEL;
    }

    @Override
    public String getSDKVersion() {
        return SDK_VERSION;
    }

    @Override
    protected String getUniSDKVersion() {
        return SDK_VERSION;
    }
}
