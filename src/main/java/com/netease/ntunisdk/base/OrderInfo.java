/*
 * Carries one purchase through a pay channel and back, holding the product and order ids, status,
 * error text, buyer, server, signature and channel fields, with conversion to and from JSON. A
 * static registry maps each registered product id to its per-channel ids and goods types. An order
 * looks up its productId there on each call, so registering a product after the order is built
 * still takes effect.
 */
package com.netease.ntunisdk.base;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

// An order of the game's product, as it goes through the pay channel and back to the game.
// The products the game registers (with their ids per channel) are kept in the product registry.
public class OrderInfo implements Serializable {
    /**
     * Fixes the version of the serialized form; changing it makes orders serialized earlier fail
     * to load.
     */
    private static final long serialVersionUID = 1L;

    /**
     * A registry entry. Both maps are stored by reference exactly as regProduct received them.
     */
    public static class ProductInfo implements Serializable {
        public Map<String, String> sdkPids;
        public Map<String, Integer> channelGoodsTypes;
    }

    /**
     * Shared by every order and every thread. Hashtable rejects null keys, so a null productId
     * makes regProduct, hasProduct, getSdkPids and getChannelGoodsTypes throw
     * NullPointerException.
     */
    private static final Hashtable<String, ProductInfo> productList = new Hashtable<>();

    /**
     * Unlike the other string fields, which start empty, productId has no default and holds
     * whatever the constructor was given.
     */
    private String productId;
    private String orderId = "";
    private int orderStatus;
    private String orderErrReason = "";
    private String userData = "";
    private String userName = "";
    private String orderEtc = "";
    private String uid = "";
    private String aid = "";
    private String serverId = "";
    private String qrCodeParams = "";
    private String jfExtInfo = "";
    private String signature = "";
    private String orderChannel = "";
    private String arrPriceLocaleId = ""; // the currencies this order may be paid in (as the PRICE_LOCALE_ID prop)
    private boolean isWebPayment;

    public OrderInfo(String productId) {
        this.productId = productId;
    }

    /**
     * Stores or replaces the entry for productId; a later call with the same id drops the earlier
     * maps.
     */
    public static void regProduct(String productId, Map<String, String> sdkPids, Map<String, Integer> channelGoodsTypes) {
        ProductInfo info = new ProductInfo();
        info.sdkPids = sdkPids;
        info.channelGoodsTypes = channelGoodsTypes;
        productList.put(productId, info);
    }

    /**
     * Returns the live table rather than a copy, so a caller's changes alter what every order
     * sees.
     */
    public static Hashtable<String, ProductInfo> getProductList() { return productList; }

    public static boolean hasProduct(String productId) { return productList.containsKey(productId); }

    /**
     * Never returns null. For an unregistered product, or an entry with null sdkPids, it returns a
     * new empty map, so writes to that map are lost. For a registered product it returns the
     * stored map itself, so writes reach the registry.
     */
    public Map<String, String> getSdkPids() {
        ProductInfo info = productList.get(productId);
        return info != null && info.sdkPids != null ? info.sdkPids : new HashMap<String, String>();
    }

    /**
     * Unlike getSdkPids, this returns null both for an unregistered product and for an entry whose
     * channelGoodsTypes is null.
     */
    public Map<String, Integer> getChannelGoodsTypes() {
        ProductInfo info = productList.get(productId);
        return info != null ? info.channelGoodsTypes : null;
    }

    public String getProductId() { return productId; }
    public void setProductId(String productId) { this.productId = productId; }
    public String getOrderId() { return orderId; }
    public void setOrderId(String orderId) { this.orderId = orderId; }
    public int getOrderStatus() { return orderStatus; }
    public void setOrderStatus(int orderStatus) { this.orderStatus = orderStatus; }
    public String getOrderErrReason() { return orderErrReason; }
    public void setOrderErrReason(String orderErrReason) { this.orderErrReason = orderErrReason; }
    public String getUserData() { return userData; }
    public void setUserData(String userData) { this.userData = userData; }
    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }
    public String getOrderEtc() { return orderEtc; }
    public void setOrderEtc(String orderEtc) { this.orderEtc = orderEtc; }
    public String getUid() { return uid; }
    public void setUid(String uid) { this.uid = uid; }
    public String getAid() { return aid; }
    public void setAid(String aid) { this.aid = aid; }
    public String getServerId() { return serverId; }
    public void setServerId(String serverId) { this.serverId = serverId; }
    public String getQrCodeParams() { return qrCodeParams; }
    public void setQrCodeParams(String qrCodeParams) { this.qrCodeParams = qrCodeParams; }
    public String getJfExtInfo() { return jfExtInfo; }
    public void setJfExtInfo(String jfExtInfo) { this.jfExtInfo = jfExtInfo; }
    public String getSignature() { return signature; }
    public void setSignature(String signature) { this.signature = signature; }
    public String getOrderChannel() { return orderChannel; }
    public void setOrderChannel(String orderChannel) { this.orderChannel = orderChannel; }
    public String getArrPriceLocaleId() { return arrPriceLocaleId; }
    public void setArrPriceLocaleId(String arrPriceLocaleId) { this.arrPriceLocaleId = arrPriceLocaleId; }
    public boolean isWebPayment() { return isWebPayment; }
    public void setIsWebPayment(boolean isWebPayment) { this.isWebPayment = isWebPayment; }

    /**
     * Writes all sixteen fields under their own names, which are the same keys jsonStr2Obj reads
     * back.
     */
    public static JSONObject obj2Json(OrderInfo o) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("productId", o.productId).put("orderId", o.orderId).put("orderStatus", o.orderStatus)
                .put("orderErrReason", o.orderErrReason).put("userData", o.userData).put("userName", o.userName)
                .put("orderEtc", o.orderEtc).put("uid", o.uid).put("aid", o.aid).put("serverId", o.serverId)
                .put("qrCodeParams", o.qrCodeParams).put("jfExtInfo", o.jfExtInfo).put("signature", o.signature)
                .put("orderChannel", o.orderChannel).put("arrPriceLocaleId", o.arrPriceLocaleId).put("isWebPayment", o.isWebPayment);
        return json;
    }

    /**
     * Returns null for text that is not a JSON object, or that lacks productId (getString throws).
     * Any other missing key falls back to an empty string, 0 or false. For example,
     * {"productId":"p1","orderStatus":2} gives productId p1, status 2, an empty orderId and
     * isWebPayment false.
     */
    public static OrderInfo jsonStr2Obj(String jsonStr) {
        try {
            JSONObject json = new JSONObject(jsonStr);
            OrderInfo o = new OrderInfo(json.getString("productId"));
            o.orderId = json.optString("orderId");
            o.orderStatus = json.optInt("orderStatus");
            o.orderErrReason = json.optString("orderErrReason");
            o.userData = json.optString("userData");
            o.userName = json.optString("userName");
            o.orderEtc = json.optString("orderEtc");
            o.uid = json.optString("uid");
            o.aid = json.optString("aid");
            o.serverId = json.optString("serverId");
            o.qrCodeParams = json.optString("qrCodeParams");
            o.jfExtInfo = json.optString("jfExtInfo");
            o.signature = json.optString("signature");
            o.orderChannel = json.optString("orderChannel");
            o.arrPriceLocaleId = json.optString("arrPriceLocaleId");
            o.isWebPayment = json.optBoolean("isWebPayment");
            return o;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Prints only the product id, order id, status, error reason and channel; the user, signature
     * and other fields are left out.
     */
    @Override
    public String toString() {
        return "OrderInfo{productId=" + productId + ", orderId=" + orderId + ", status=" + orderStatus
                + ", errReason=" + orderErrReason + ", channel=" + orderChannel + "}";
    }
}
