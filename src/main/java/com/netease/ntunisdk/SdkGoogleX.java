/*
 * Google Play Games channel that forwards each operation to an Api object obtained from ApiManager
 * and turns its asynchronous callbacks into SdkBase completion calls. Init reads the app id and
 * web client id from string resources named with a "google_" prefix. Leaderboard and achievement
 * screens share one 1.2-second cooldown timestamp. Friend queries carry a type code: 0, 1 and 2
 * finish through the matching standard callbacks, and 3 returns JSON through extendFuncCall.
 * extendFunc adds email lookup, sign-out, friend-list and profile actions. Every Api call casts
 * myCtx to Activity, so the context must be an Activity.
 */
package com.netease.ntunisdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.netease.ntunisdk.base.AccountInfo;
import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.ShareInfo;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.google.Api;
import com.netease.ntunisdk.google.ApiManager;
import com.netease.ntunisdk.google.CallBack;
import com.netease.ntunisdk.google.OnQueryFriendListCallBack;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK框架Google接入方式：SdkGoogleX<br>
 * <b>接入渠道：</b><br>
 * 1、使用google为Key获取相关信息<br>
 * <p><b>对接SDK：</b><br>
 * 1、GOOGLE PLAY GAME SERVICES<br>
 */
public class SdkGoogleX extends SdkBase {

    private static final String TAG="SdkGoogleX";

    private static final String CHANNEL_ID="google";
    private static final String SDK_VERSION="3.0";
    /**
     * Fetched once in the constructor and used for every call, so all operations of this instance
     * go through the same Api.
     */
    private Api mApi;


    /**
     * Time of the last accepted leaderboard or achievement display. It starts at 0, so the first
     * call always passes the cooldown.
     */
    private long preExeTime;
    /**
     * Captured from the Api at construction and published as the FEATURE_HAS_FRIEND flag in init.
     */
    private boolean mHasFriends;
    
    public SdkGoogleX(Context ctx) {
        super(ctx);
        this.preExeTime = 0;
        this.mHasFriends = false;
        this.mApi = ApiManager.getApi();
        this.mHasFriends = this.mApi.hasFriends();
    }
    
    /**
     * Looks up the string resource "google_" + key in the app's own package. For example, key
     * "sc_app_id" reads google_sc_app_id. It returns "" when no such resource exists, because
     * getIdentifier yields 0.
     */
    private String getString(String key) {
        String resName = "google_" + key;

        int id = myCtx.getResources().getIdentifier(resName, "string", myCtx.getPackageName());
        return 0 == id ? "" : myCtx.getString(id);
    }

    @Override
    public void sdkOnActivityResult(int requestCode, int resultCode, Intent data) {
        UniSdkUtils.i(TAG, "sdkOnActivityResult");
        UniSdkUtils.i(TAG, "requestCode=" + requestCode);
        UniSdkUtils.i(TAG, "resultCode=" + resultCode);
        // Results from any request code go to the Api, which decides which flow they belong to.
        this.mApi.onActivityResult((Activity)myCtx, requestCode, resultCode, data);
    }

    @Override
    public void init(OnFinishInitListener listener) {
        UniSdkUtils.i(TAG, "init");
        setFeature("FEATURE_HAS_LOGOUT", true);
        setFeature("FEATURE_HAS_GOOGLEGAMESERVICE", true);
        setFeature("FEATURE_HAS_RANK", true);
        setFeature("FEATURE_HAS_ACHIEVEMENT", true);
        setFeature("FEATURE_HAS_FRIEND", this.mHasFriends);

        // Stays 0 if the resource is missing, empty or not a valid long, because the parse
        // exception is swallowed.
        long googleAppId = 0L;
        String channel = getChannel();
        String google_web_app_client_id = getString("web_app_client_id");
        String google_sc_app_id = getString("sc_app_id");
        UniSdkUtils.i(TAG, "google_sc_app_id=" + google_sc_app_id);
        try {
            googleAppId = Long.parseLong(google_sc_app_id);
        } catch (Exception e) {}

        // A zero or unparsable id only triggers a log line and a toast. Init continues with the
        // raw string and still reports success.
        if (0 == googleAppId) {
            /* 让设置绝对成为数字(long整型) */
            UniSdkUtils.e(TAG, "google_app_id must be a long integer, please do modify Unipack settings");
            Toast.makeText(myCtx, "ERROR: google_app_id must be a long integer", Toast.LENGTH_LONG).show();
        }

        // The id is passed as the original string, not as the parsed number.
        this.mApi.init((Activity)myCtx, google_sc_app_id, google_web_app_client_id, channel);

        listener.finishInit(0);
    }

    @Override
    public void login() {
        UniSdkUtils.i(TAG, " start login");
        this.mApi.login((Activity)myCtx, new CallBack<Boolean>() {
            @Override
            public void onFinish(Boolean isSuccess) {
                // Success sets login state 1 and reports code 0. Failure clears the common props
                // and reports code 10, so the UIN and SESSION getters fall back to their
                // not-logged-in values.
                if (isSuccess) {
                    setLoginStat(1);
                    loginDone(0);
                } else {
                    resetCommonProp();
                    loginDone(10);
                }
            }
        });
    }

    @Override
    public String getLoginSession() {
        if (hasLogin()) {
            return getPropStr("SESSION");
        } else {
            return "not_login";
        }
    }
    
    @Override
    public String getLoginUid() {
        if (hasLogin()) {
            return getPropStr("UIN");
        } else {
            return "";
        }
    }

    @Override
    public void checkOrder(OrderInfo orderInfo) {
        UniSdkUtils.i(TAG, "checkOrder");
        // With no payment SDK registered, the order is marked with status 3 and the reason text,
        // then reported through checkOrderDone without any payment call.
        if(null == sdkInstMap || sdkInstMap.size()<1) {
            UniSdkUtils.e(TAG,"sdkInstMap为空或size()小于1");
            orderInfo.setOrderStatus(3);
            orderInfo.setOrderErrReason("sdkInstMap为空或size()小于1");
            checkOrderDone(orderInfo);
            return;
        }

        // Delegates to whichever key the map's iterator yields first, so with several entries the
        // choice depends on the map's iteration order.
        String payChannel = sdkInstMap.keySet().iterator().next();
        sdkInstMap.get(payChannel).checkOrder(orderInfo);
    }

    @Override
    public void logout() {
        UniSdkUtils.i(TAG, "logout");
        this.mApi.logout((Activity)myCtx, new CallBack<Task<Void>>() {
            @Override
            public void onFinish(Task<Void> task) {
                resetCommonProp();
                logoutDone(0);
            }
        });
    }


    @Override
    public String getUniSDKVersion() {
        return getSDKVersion();
    }
    
    @Override
    public void exit() {
        super.exit();
    }

    @Override
    public void updateRank(String id, double score) {
        UniSdkUtils.i(TAG, "updateRank");
        UniSdkUtils.i(TAG, "id=" + id);
        UniSdkUtils.i(TAG, "score=" + score);
        this.mApi.updateRank((Activity)myCtx, id, score, new CallBack<Boolean>() {
            @Override
            public void onFinish(Boolean isSuccess) {
                updateRankFinished(isSuccess);
            }
        });
    }
    
    @Override
    public void displayLeaderboard(String id) {
        UniSdkUtils.i(TAG, "displayLeaderboard, leaderboardId:" + id);
        // Calls within 1200 ms of the last accepted display are dropped. For example, a previous
        // call at 10000 and a new one at 10800 differ by 800, so the new call is skipped. Skipped
        // calls do not move preExeTime.
        if (1200 > System.currentTimeMillis() - this.preExeTime) {
            UniSdkUtils.w(TAG, "cool down.");
            return;
        }
        this.preExeTime = System.currentTimeMillis();
        this.mApi.displayLeaderboard((Activity)myCtx, id, new CallBack<Boolean>() {
            @Override public void onFinish(Boolean isSuccess) {
                UniSdkUtils.w(TAG, "displayLeaderboard finish.");
            }
        });
    }
    
    @Override
    public void updateAchievement(String id, int step) {
        UniSdkUtils.i(TAG, "updateAchievement");
        UniSdkUtils.i(TAG, "achievenmentId=" + id);
        UniSdkUtils.i(TAG, "step=" + step);
        this.mApi.updateAchievement((Activity)myCtx, id, step, new CallBack<Boolean>() {
            @Override public void onFinish(Boolean isSuccess) {
                updateAchievementFinished(isSuccess);
            }
        });
    }
    
    @Override
    public void displayAchievement() {
        UniSdkUtils.i(TAG, "displayAchievement");
        // Shares preExeTime with displayLeaderboard, so a leaderboard display also blocks an
        // achievement display for 1200 ms, and the reverse.
        if (1200 > System.currentTimeMillis() - this.preExeTime) {
            UniSdkUtils.w(TAG, "cool down.");
            return;
        }
        this.preExeTime = System.currentTimeMillis();
        this.mApi.displayAchievement((Activity)myCtx);
    }

    @Override
    public void updateEvent(String id, int amount) {
        UniSdkUtils.i(TAG, "updateEvent");
        UniSdkUtils.i(TAG, "eventId=" + id);
        UniSdkUtils.i(TAG, "incrementAmount=" + amount);
        this.mApi.updateEvent((Activity)myCtx, id, amount);
    }

    @Override
    public void queryFriendList() {
        // Type 0 is routed back to queryFriendListFinished by queryFriendListCallback, type 1 to
        // the in-game variant, and type 2 to the invitees variant.
        queryFriendList(0, true);
    }

    @Override
    public void queryFriendListInGame() {
        queryFriendList(1, true);
    }

    @Override
    public void queryAvailablesInvitees() {
        queryFriendList(2, true);
    }

    /**
     * Every query forces a reload. When the Api reports no friends support, this only logs a
     * warning and still issues the query.
     */
    private void queryFriendList(final int type, boolean reload) {
        UniSdkUtils.i(TAG, "queryFriendList");
        if (!this.mApi.hasFriends()) {
            UniSdkUtils.w(TAG, "no friends api");
        }

        this.mApi.queryFriendList((Activity)myCtx, type, reload, new OnQueryFriendListCallBack() {
            @Override public void onFinish(List<AccountInfo> friends, int type) {
                queryFriendListCallback(friends, type);
            }
        });
    }

    /**
     * Dispatches on the type returned by the Api callback. Type 3, used by extendFunc, is sent as
     * {"methodId":"queryFriendList","results":[...]} via extendFuncCall. Any failure while
     * building it is ignored, so in that case no reply is sent.
     */
    private void queryFriendListCallback(List<AccountInfo> accounts, int type) {
        switch (type) {
            case 0:
                queryFriendListFinished(accounts);
                break;
            case 1:
                queryFriendListInGameFinished(accounts);
                break;
            case 2:
                queryAvailablesInviteesFinished(accounts);
                break;
            case 3:
                try {
                    JSONObject object = new JSONObject();
                    object.putOpt("methodId", "queryFriendList");
                    JSONArray array = new JSONArray();
                    for (AccountInfo account : accounts) {
                        array.put(AccountInfo.obj2Json(account));
                    }
                    object.putOpt("results", array);
                    extendFuncCall(object.toString());
                } catch (Exception ignore) {}
                break;
            default:
                break;
        }
    }

    @Override
    public void queryMyAccount() {
        UniSdkUtils.i(TAG, "queryMyAccount");
        this.mApi.queryMyAccount((Activity)myCtx, new CallBack<AccountInfo>() {
            @Override public void onFinish(AccountInfo account) {
                queryMyAccountFinished(account);
            }
        });
    }

    /**
     * The profile result is not reported to the caller.
     */
    private void showProfile(String playerId) {
        this.mApi.showProfile((Activity)myCtx, playerId, new CallBack<Boolean>() {
            @Override public void onFinish(Boolean isSuccess) {
                
            }
        });
    }
    
    /**
     * Method ids are compared case-insensitively, and unknown ids are silently ignored.
     * showProfile needs a non-empty playerId field, otherwise only an error is logged.
     */
    @Override
    public void extendFunc(String jsonData)
    {
        UniSdkUtils.i(TAG, "extendFunc: " + jsonData);
        try {
            JSONObject jsonObject = new JSONObject(jsonData);
            String methodId = jsonObject.optString("methodId");
            if ("requestEmailFromGoogleAccount".equalsIgnoreCase(methodId)) {
                requestEmailFromGoogleAccount();
            } else if ("signOutGoogleAccount".equalsIgnoreCase(methodId)) {
                signOut();
            } else if ("queryFriendList".equalsIgnoreCase(methodId)) {
                queryFriendList(3, true);
            } else if ("showProfile".equalsIgnoreCase(methodId)) {
                String playerId = jsonObject.optString("playerId");
                if (!TextUtils.isEmpty(playerId)) {
                    showProfile(playerId);
                } else {
                    UniSdkUtils.e(TAG, "playerId invalid.");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void requestEmailFromGoogleAccount() {
        UniSdkUtils.i(TAG, "requestEmailFromGoogleAccount");
        this.mApi.requestEmailFromGoogleAccount((Activity)myCtx, new CallBack<String>() {
            @Override public void onFinish(String email) {
                requestEmailFromGoogleAccountCallback(email);
            }
        });
    }

    /**
     * The reply always carries methodId, plus either the email or, when the email is null, an
     * "error" field.
     */
    private void requestEmailFromGoogleAccountCallback(String email) {
        UniSdkUtils.i(TAG, "requestEmailFromGoogleAccountCallback, " + email);
        try {
            JSONObject object = new JSONObject();
            object.putOpt("methodId", "requestEmailFromGoogleAccount");
            if (email != null) {
                object.putOpt("email", email);
            } else {
                object.putOpt("error", "invalid sign-in account");
            }
            extendFuncCall(object.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    interface CheckAccountCallback {
        void onCallback(GoogleSignInAccount googleSignInAccount);
    }

    interface SignOutCallback {
        void onCallback(Task<Void> task);
    }

    /**
     * Unlike logout, this neither resets props nor calls logoutDone. It only reports the task's
     * complete, successful and canceled flags as JSON through extendFuncCall.
     */
    private void signOut() {
        this.mApi.logout((Activity)myCtx, new CallBack<Task<Void>>() {
            @Override public void onFinish(Task<Void> task) {
                try {
                    JSONObject object = new JSONObject();
                    object.putOpt("methodId", "signOutGoogleAccount");
                    object.putOpt("complete", task.isComplete());
                    object.putOpt("successful", task.isSuccessful());
                    object.putOpt("canceled", task.isCanceled());
                    extendFuncCall(object.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
    
    @Override
    public String getChannel() {
        return CHANNEL_ID;
    }

    @Override
    public String getSDKVersion() {
        return SDK_VERSION;
    }

    @Override public void openManager() {
        
    }

    @Override public void share(ShareInfo info) {
        
    }

    @Override
    public void upLoadUserInfo() {
        
    }
}
