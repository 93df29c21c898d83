/*
 * These are the calls a game makes on a channel: identity and version lookups, a string and int
 * prop store with feature flags, account, pay, leaderboard, achievement, social and share
 * requests, lifecycle hooks, and listener setters. Most requests return void, and their outcome
 * arrives later through the listener set for it.
 */
package com.netease.ntunisdk.base;

import android.content.Intent;

import java.util.List;

// What the game (and the channels) call on the SDK: SdkMgr.getInst() is the main channel.
public interface GamerInterface {
    String getChannel();
    /**
     * Takes a channel name, so a single call can ask the main channel for its own version or the
     * version of any channel it holds.
     */
    String getSDKVersion(String channel);
    String getAppChannel();
    String getUdid();

    void setPropStr(String key, String value);
    String getPropStr(String key);
    String getPropStr(String key, String defValue);
    void setPropInt(String key, int value);
    int getPropInt(String key, int defValue);
    /**
     * In SdkBase this is true only when the feature's prop reads as exactly 1.
     */
    boolean hasFeature(String feature);

    void login();
    void logout();
    String getLoginUid();
    String getLoginSession();
    void checkOrder(OrderInfo orderInfo);
    void querySkuDetails(String itemType, List<String> ids);
    void queryInventory();
    void consume(OrderInfo orderInfo);
    List<OrderInfo> getCheckedOrders();
    void removeCheckedOrders(String orderId);
    void updateRank(String id, double score);
    void displayLeaderboard(String id);
    void updateAchievement(String id, int step);
    void displayAchievement();
    void updateEvent(String id, int amount);
    void queryFriendList();
    void queryFriendListInGame();
    void queryAvailablesInvitees();
    void queryMyAccount();
    void share(ShareInfo info);
    void ntSetFloatBtnVisible(boolean visible);
    void ntExtendFunc(String jsonData);
    void exit();

    void handleOnActivityResult(int requestCode, int resultCode, Intent data);
    void handleOnResume();
    void handleOnPause();
    void handleOnRestart();

    /**
     * Each setter replaces the one listener kept for that result. In SdkBase these listeners are
     * static, so the last one set applies to every channel.
     */
    void setLoginListener(OnLoginDoneListener listener);
    void setLogoutListener(OnLogoutDoneListener listener);
    void setOrderListener(OnOrderCheckListener listener);
    void setExtendFuncListener(OnExtendFuncListener listener);
    void setQuerySkuDetailsListener(OnQuerySkuDetailsListener listener);
    void setUpdateRankListener(OnUpdateRankListener listener);
    void setUpdateAchievementListener(OnUpdateAchievementListener listener);
    void setQueryFriendListener(OnQueryFriendListener listener);
    void setQueryMyAccountListener(OnQueryMyAccountListener listener);
}
