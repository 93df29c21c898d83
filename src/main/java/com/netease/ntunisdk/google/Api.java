/*
 * Declares the Play Games operations the channel code calls, each taking the current Activity.
 * Results come back through CallBack, SignInCallback or OnQueryFriendListCallBack rather than as
 * return values. T is the account type delivered by a successful signIn. ApiManager.getApi builds
 * a new GooglePGSApi on every call, so a caller that needs shared state must keep its instance.
 */
package com.netease.ntunisdk.google;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.netease.ntunisdk.base.AccountInfo;

// The Play Games calls of SdkGoogleX; T is the signed-in account type of the implementation.
public interface Api<T> {
    void init(Activity activity, String appId, String googleClientId, String channel);
    boolean hasFriends();
    void login(Activity activity, CallBack<Boolean> callBack);
    void signIn(Activity activity, SignInCallback<T> callback);
    /**
     * logout hands back the sign-out Task itself for the caller to inspect.
     */
    void logout(Activity activity, CallBack<Task<Void>> callback);
    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
    void queryFriendList(Activity activity, int type, boolean isRetry, OnQueryFriendListCallBack callBack);
    void queryMyAccount(Activity activity, CallBack<AccountInfo> callBack);
    void updateRank(Activity activity, String id, double score, CallBack<Boolean> callBack);
    void displayLeaderboard(Activity activity, String leaderboardId, CallBack<Boolean> callBack);
    void updateAchievement(Activity activity, String achievementId, int increment, CallBack<Boolean> callBack);
    void displayAchievement(Activity activity);
    void updateEvent(Activity activity, String eventId, int increment);
    void showProfile(Activity activity, String accountId, CallBack<Boolean> callBack);
    void requestEmailFromGoogleAccount(Activity activity, CallBack<String> callBack);
}
