/*
 * A channel's work is split three ways: abstract hooks every channel implements, optional hooks
 * with empty bodies, and shared plumbing. In that plumbing, pay calls go to the first second
 * channel, and lifecycle and extendFunc calls run on this channel and then on each second channel
 * in insertion order. Props fall back to the main channel, and results go through static listeners
 * shared by every instance.
 */
package com.netease.ntunisdk.base;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * A UniSDK channel. The main channel (the one SdkMgr.getInst() returns) keeps the second channels in
 * sdkInstMap (by their getChannel()) and hands the game's calls on to them; the results go to the
 * listeners the game registers.
 */
public abstract class SdkBase implements GamerInterface {
    private static final String TAG = "UniSDK Base";

    protected Context myCtx;
    /**
     * Insertion-ordered, so the channel put in first is the pay channel and forwarding follows the
     * order of the puts.
     */
    protected Map<String, SdkBase> sdkInstMap = new LinkedHashMap<>();
    /**
     * Every prop, int or string, is stored as a string.
     */
    private final Map<String, String> propMap = new HashMap<>();

    /**
     * Static, so there is one listener per result for all channels; setting it on any instance
     * replaces it for every instance.
     */
    private static OnLoginDoneListener loginListener;
    private static OnLogoutDoneListener logoutListener;
    private static OnOrderCheckListener orderListener;
    private static OnExtendFuncListener extendFuncListener;
    private static OnQuerySkuDetailsListener querySkuDetailsListener;
    private static OnUpdateRankListener updateRankListener;
    private static OnUpdateAchievementListener updateAchievementListener;
    private static OnQueryFriendListener queryFriendListener;
    private static OnQueryMyAccountListener queryMyAccountListener;

    public SdkBase(Context ctx) {
        myCtx = ctx;
    }

    // -- the hooks every channel implements
    public abstract void init(OnFinishInitListener listener);
    public abstract void login();
    public abstract void logout();
    public abstract String getLoginUid();
    public abstract String getLoginSession();
    public abstract void upLoadUserInfo();
    public abstract void openManager();
    public abstract void checkOrder(OrderInfo orderInfo);
    public abstract String getChannel();
    public abstract String getSDKVersion();
    protected abstract String getUniSDKVersion();

    // -- hooks a channel may take
    public void extendFunc(String jsonData) {}
    /**
     * Ignores obj and calls the one-argument form, so a channel that overrides only
     * extendFunc(String) serves both forms.
     */
    public void extendFunc(String jsonData, Object... obj) { extendFunc(jsonData); }
    public void sdkOnActivityResult(int requestCode, int resultCode, Intent data) {}
    public void sdkOnResume() {}
    public void sdkOnPause() {}
    public void sdkOnRestart() {}
    public void share(ShareInfo info) {}
    protected String specialShareChannel(ShareInfo shareInfo) { return ""; }
    protected void doSepcialConfigVal(JSONObject config) {}
    public void updateRank(String id, double score) {}
    public void displayLeaderboard(String id) {}
    public void updateAchievement(String id, int step) {}
    public void displayAchievement() {}
    public void updateEvent(String id, int amount) {}
    public void queryFriendList() {}
    public void queryFriendListInGame() {}
    public void queryAvailablesInvitees() {}
    public void queryMyAccount() {}
    protected void queryInventory4PromoCodes() {}

    // -- the pay calls go to the pay channel, the first second channel (as SdkGoogleX.checkOrder does)
    private SdkBase payChannel() {
        // When sdkInstMap is empty this returns null, so the pay calls below do nothing and the
        // getters return new empty results.
        return sdkInstMap.isEmpty() ? null : sdkInstMap.values().iterator().next();
    }

    /**
     * A second channel that does not override these methods runs this same code on its own
     * sdkInstMap; when that map is empty, the call ends there with no effect.
     */
    public void querySkuDetails(String itemType, List<String> ids) {
        if (payChannel() != null) payChannel().querySkuDetails(itemType, ids);
    }

    public void queryInventory() {
        if (payChannel() != null) payChannel().queryInventory();
    }

    public void consume(OrderInfo orderInfo) {
        if (payChannel() != null) payChannel().consume(orderInfo);
    }

    public List<OrderInfo> getCheckedOrders() {
        // With no pay channel, returns a new empty list rather than null.
        return payChannel() != null ? payChannel().getCheckedOrders() : new ArrayList<OrderInfo>();
    }

    public void removeCheckedOrders(String orderId) {
        if (payChannel() != null) payChannel().removeCheckedOrders(orderId);
    }

    // the price, currency and device fields the billing server is given with an order
    public Map<String, String> getJfPaylMap(OrderInfo orderInfo) {
        return payChannel() != null ? payChannel().getJfPaylMap(orderInfo) : new HashMap<String, String>();
    }

    public Map<String, String> getJfQueryOrderlMap(OrderInfo orderInfo) {
        return payChannel() != null ? payChannel().getJfQueryOrderlMap(orderInfo) : new HashMap<String, String>();
    }

    // -- calls the main channel hands on to the second channels
    public void exit() {
        // Unlike the handleOn methods below, no own hook runs first, so only the second channels'
        // exit runs unless a subclass overrides this method.
        for (SdkBase sdk : sdkInstMap.values()) sdk.exit();
    }

    public void ntSetFloatBtnVisible(boolean visible) {
        for (SdkBase sdk : sdkInstMap.values()) sdk.ntSetFloatBtnVisible(visible);
    }

    /**
     * This channel's extendFunc runs first, then each second channel's, all with the same JSON
     * string.
     */
    public void ntExtendFunc(String jsonData) {
        extendFunc(jsonData);
        for (SdkBase sdk : sdkInstMap.values()) sdk.extendFunc(jsonData);
    }

    public void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        sdkOnActivityResult(requestCode, resultCode, data);
        for (SdkBase sdk : sdkInstMap.values()) sdk.sdkOnActivityResult(requestCode, resultCode, data);
    }

    /**
     * Runs this channel's sdkOnResume, then each second channel's. Then, if the promo-code feature
     * prop reads 1 (possibly through the main channel), it runs each second channel's
     * queryInventory4PromoCodes.
     */
    public void handleOnResume() {
        sdkOnResume();
        for (SdkBase sdk : sdkInstMap.values()) sdk.sdkOnResume();
        // what the player redeemed outside the game (promo codes) comes back as orders
        if (hasFeature("ENABLE_GOOGE_PLAY_PROMO_CODES")) {
            for (SdkBase sdk : sdkInstMap.values()) sdk.queryInventory4PromoCodes();
        }
    }

    public void handleOnPause() {
        sdkOnPause();
        for (SdkBase sdk : sdkInstMap.values()) sdk.sdkOnPause();
    }

    public void handleOnRestart() {
        sdkOnRestart();
        for (SdkBase sdk : sdkInstMap.values()) sdk.sdkOnRestart();
    }

    public Map<String, SdkBase> getSdkInstMap() {
        return sdkInstMap;
    }

    public String getSDKVersion(String channel) {
        // Matches the name against this channel first, then against the keys of sdkInstMap; an
        // unknown name gives an empty string, not null.
        if (getChannel().equals(channel)) return getSDKVersion();
        SdkBase sdk = sdkInstMap.get(channel);
        return sdk != null ? sdk.getSDKVersion() : "";
    }

    public String getAppChannel() {
        return getChannel();
    }

    public String getUdid() {
        // Read from the secure settings through myCtx's ContentResolver on every call; nothing is
        // cached.
        return Settings.Secure.getString(myCtx.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    // -- props: a second channel reads what it has not set itself from the main channel
    public void setPropStr(String key, String value) {
        propMap.put(key, value);
    }

    public String getPropStr(String key) {
        return getPropStr(key, "");
    }

    public String getPropStr(String key, String defValue) {
        String value = propMap.get(key);
        GamerInterface main = SdkMgr.getInst();
        // The main != this check stops the main channel from asking itself. The main channel is
        // asked with a null default, so only a value actually stored there wins over defValue, and
        // a key set to null counts as missing. For example, if the main channel has EB=1 and a
        // second channel has none, getPropStr("EB","0") on the second channel gives "1".
        if (value == null && main != null && main != this) value = main.getPropStr(key, null);
        return value != null ? value : defValue;
    }

    public void setPropInt(String key, int value) {
        setPropStr(key, String.valueOf(value));
    }

    public int getPropInt(String key, int defValue) {
        try {
            // The default is passed in as text so that a missing key parses back to it. A stored
            // value that is not an int, such as "true" or "1.0", also gives defValue.
            return Integer.parseInt(getPropStr(key, String.valueOf(defValue)));
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    public void setFeature(String feature, boolean on) {
        // Features are int props, so hasFeature is true only for a stored "1"; a value such as "2"
        // set through setPropInt reads as off.
        setPropInt(feature, on ? 1 : 0);
    }

    public boolean hasFeature(String feature) {
        return getPropInt(feature, 0) == 1;
    }

    // takes the config value of key (the config that ships with the app) as this channel's prop
    protected void doConfigVal(JSONObject config, String key) {
        // Copies only keys that are present in config, with optString turning a number or boolean
        // into its text. A key absent from config keeps any prop already set.
        if (config.has(key)) setPropStr(key, config.optString(key));
    }

    // -- login state
    public void setLoginStat(int stat) {
        setPropInt("LOGIN_STAT", stat);
    }

    public boolean hasLogin() {
        // Counts as logged in only when LOGIN_STAT reads exactly 1. Because it goes through
        // getPropInt, a second channel with no LOGIN_STAT of its own reflects the main channel's.
        return getPropInt("LOGIN_STAT", 0) == 1;
    }

    public void resetCommonProp() {
        // Removes the keys only from this instance's propMap. Afterwards a second channel reads
        // these keys from the main channel again rather than seeing them empty.
        for (String key : new String[]{"LOGIN_STAT", "UIN", "SESSION", "USER_ID", "USR_NAME", "UEMAIL"}) {
            propMap.remove(key);
        }
    }

    /**
     * A reset hook that a subclass can widen; here it clears only the common login props.
     */
    protected void resetFields() {
        resetCommonProp();
    }

    public void saveClientLog(OrderInfo orderInfo, String extra) {
        // Only logs the order's toString and extra at info level.
        UniSdkUtils.i(TAG, "clientLog " + getChannel() + ": " + orderInfo + " " + extra);
    }

    // -- results to the game
    public void setLoginListener(OnLoginDoneListener listener) { loginListener = listener; }
    public void setLogoutListener(OnLogoutDoneListener listener) { logoutListener = listener; }
    public void setOrderListener(OnOrderCheckListener listener) { orderListener = listener; }
    public void setExtendFuncListener(OnExtendFuncListener listener) { extendFuncListener = listener; }
    public void setQuerySkuDetailsListener(OnQuerySkuDetailsListener listener) { querySkuDetailsListener = listener; }
    public void setUpdateRankListener(OnUpdateRankListener listener) { updateRankListener = listener; }
    public void setUpdateAchievementListener(OnUpdateAchievementListener listener) { updateAchievementListener = listener; }
    public void setQueryFriendListener(OnQueryFriendListener listener) { queryFriendListener = listener; }
    public void setQueryMyAccountListener(OnQueryMyAccountListener listener) { queryMyAccountListener = listener; }

    /**
     * Logs with this channel's name, then passes the code to the login listener; with no listener
     * set, the result is dropped rather than queued.
     */
    public void loginDone(int code) {
        UniSdkUtils.i(TAG, getChannel() + " loginDone " + code);
        if (loginListener != null) loginListener.loginDone(code);
    }

    public void logoutDone(int code) {
        UniSdkUtils.i(TAG, getChannel() + " logoutDone " + code);
        if (logoutListener != null) logoutListener.logoutDone(code);
    }

    public void checkOrderDone(OrderInfo orderInfo) {
        UniSdkUtils.i(TAG, getChannel() + " checkOrderDone " + orderInfo);
        if (orderListener != null) orderListener.orderCheckDone(orderInfo);
    }

    public void extendFuncCall(String jsonData) {
        UniSdkUtils.i(TAG, getChannel() + " extendFuncCall " + jsonData);
        if (extendFuncListener != null) extendFuncListener.onExtendFuncCall(jsonData);
    }

    /**
     * The results from here on are passed on without logging, and each one is dropped when its
     * listener is not set.
     */
    public void querySkuDetailsDone(List<SkuDetailsInfo> skuDetailsList) {
        if (querySkuDetailsListener != null) querySkuDetailsListener.querySkuDetailsFinished(skuDetailsList);
    }

    public void updateRankFinished(boolean success) {
        if (updateRankListener != null) updateRankListener.updateRankFinished(success);
    }

    public void updateAchievementFinished(boolean success) {
        if (updateAchievementListener != null) updateAchievementListener.updateAchievementFinished(success);
    }

    /**
     * The three friend results share one listener, and each calls its own method on it.
     */
    public void queryFriendListFinished(List<AccountInfo> friends) {
        if (queryFriendListener != null) queryFriendListener.queryFriendListFinished(friends);
    }

    public void queryFriendListInGameFinished(List<AccountInfo> friends) {
        if (queryFriendListener != null) queryFriendListener.queryFriendListInGameFinished(friends);
    }

    public void queryAvailablesInviteesFinished(List<AccountInfo> invitees) {
        if (queryFriendListener != null) queryFriendListener.queryAvailablesInviteesFinished(invitees);
    }

    public void queryMyAccountFinished(AccountInfo account) {
        if (queryMyAccountListener != null) queryMyAccountListener.queryMyAccountFinished(account);
    }
}
