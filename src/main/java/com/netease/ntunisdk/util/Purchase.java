/*
 * Holds a Google Play purchase's fields in plain form so it can be kept through Java
 * serialization. Every field has a setter, and toString prints most of them for logs but leaves
 * out originalJson and signature.
 */
package com.netease.ntunisdk.util;

import java.io.Serializable;

/** A Google Play purchase as SdkGoogleplay keeps it (in its files) until the game consumes the order. */
public class Purchase implements Serializable {
    /**
     * With the value fixed, stored copies written before a field is added or removed still load,
     * and the fields that do not match take their defaults; changing the value makes every stored
     * copy unreadable.
     */
    private static final long serialVersionUID = 1L;

    private String developerPayload;
    private String accountId;
    private String orderId;
    /**
     * The raw purchase JSON, kept with its signature below; neither is printed by toString.
     */
    private String originalJson;
    /**
     * packageName, purchaseTime and autoRenewing have setters but no getters, so only toString
     * reads them.
     */
    private String packageName;
    /**
     * Stored as the raw int, with no mapping to named states in this class.
     */
    private int purchaseState;
    private long purchaseTime;
    private String signature;
    private String sku;
    private String token;
    /**
     * Saved so that acknowledgement can be checked on a purchase loaded from storage.
     */
    private boolean acknowledged;
    private boolean autoRenewing;

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public void setDeveloperPayload(String developerPayload) {
        this.developerPayload = developerPayload;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public void setOriginalJson(String originalJson) {
        this.originalJson = originalJson;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public void setPurchaseState(int purchaseState) {
        this.purchaseState = purchaseState;
    }

    public void setPurchaseTime(long purchaseTime) {
        this.purchaseTime = purchaseTime;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public void setAcknowledged(boolean acknowledged) {
        this.acknowledged = acknowledged;
    }

    public void setAutoRenewing(boolean autoRenewing) {
        this.autoRenewing = autoRenewing;
    }

    @Override
    public String toString() {
        return "Purchase{orderId=" + orderId + ", sku=" + sku + ", developerPayload=" + developerPayload
                + ", accountId=" + accountId + ", packageName=" + packageName + ", purchaseState=" + purchaseState
                + ", purchaseTime=" + purchaseTime + ", acknowledged=" + acknowledged + ", autoRenewing=" + autoRenewing
                + ", token=" + token + "}";
    }
}
