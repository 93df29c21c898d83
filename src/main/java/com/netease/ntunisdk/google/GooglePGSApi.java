/*
 * Wraps Google Sign-In and the Play Games clients behind the SDK's Api interface, so the game can
 * sign in, read friends and its own profile, and submit events, achievements and leaderboard
 * scores. Nearly every feature first calls signIn, which tries in turn a cached account that
 * already holds the needed scopes, a silent sign-in, and finally the interactive sign-in screen.
 * The screen's result comes back through onActivityResult, which the host activity must forward.
 * Shared state is the lazily built options and client, a queue of callbacks waiting on the sign-in
 * screen, and the friend-list type and callback kept for the consent retry. init must run before
 * the options are first built, and hasFriends must run before queryFriendList, because only
 * hasFriends sets mHasFriends.
 */
package com.netease.ntunisdk.google;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.text.TextUtils;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.EventsClient;
import com.google.android.gms.games.FriendsResolutionRequiredException;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayerBuffer;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.netease.ntunisdk.base.AccountInfo;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;

import java.util.LinkedList;
import java.util.List;

public class GooglePGSApi implements Api<GoogleSignInAccount> {
    private static final String TAG = "GooglePGSApi";

    /**
     * Each code is masked to its low 16 bits, so it lies in 0..65535, and the next four are built
     * by adding one to the previous code and masking again. onActivityResult can then tell the
     * sign-in and friends-consent results apart.
     */
    private static final int RC_CHECK_ACCOUNT = Math.abs(-2093590825) & 0xffff;
    private static final int RC_LEADERBOARD = Math.abs(RC_CHECK_ACCOUNT + 1) & 0xffff;
    private static final int RC_ACHIEVEMENT = Math.abs(RC_LEADERBOARD + 1) & 0xffff;
    private static final int RC_SHOW_SHARING_FRIENDS_CONSENT = Math.abs(RC_ACHIEVEMENT + 1) & 0xffff;
    private static final int RC_SHOW_PROFILE = Math.abs(RC_SHOW_SHARING_FRIENDS_CONSENT + 1) & 0xffff;
    /**
     * Built once, from the first activity passed in, and reused afterwards.
     */
    private GoogleSignInClient mGoogleSignInClient;
    private String mAppId;
    private String mChannel;
    private String mWebClientId;
    private GoogleSignInOptions mSignInOptions;
    /**
     * Callbacks waiting for the interactive sign-in screen. All of them are answered and then
     * cleared by the first RC_CHECK_ACCOUNT result. Null entries may be queued and are skipped.
     */
    private final LinkedList<SignInCallback> mCheckAccountCallbackList = new LinkedList<>();
    /**
     * Type of the friend query that triggered the consent screen, replayed after it closes. It
     * stays -1 until consent is first launched.
     */
    private int mCachedType = -1;
    /**
     * Only hasFriends sets this, and only to true. Until then queryFriendList returns empty lists.
     */
    private boolean mHasFriends = false;
    /**
     * Replaced on every queryFriendList call, so after consent only the latest caller's callback
     * is replayed.
     */
    private OnQueryFriendListCallBack mOnQueryFriendListCallBack = null;

    /**
     * The options are cached on first build, so a later change to mWebClientId or mChannel has no
     * effect on them. Games sign-in with profile, email and the games scope is always requested.
     */
    private GoogleSignInOptions getSignInOptionsInstance() {
        if (mSignInOptions == null) {
            boolean isGoogleChannelMatched = SdkMgr.getInst().getChannel().equals(mChannel);
            GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(
                    GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).requestProfile().requestEmail()
                    .requestScopes(Games.SCOPE_GAMES, new Scope("profile"));
            // An ID token and server auth code are added only when the web client id is non-empty,
            // not "0", and the SDK's current channel equals the channel given to init. A client id
            // of "0" therefore yields plain games sign-in.
            if (!TextUtils.isEmpty(mWebClientId) && !"0".equals(mWebClientId) && isGoogleChannelMatched) {
                builder.requestIdToken(mWebClientId);
                builder.requestServerAuthCode(mWebClientId);
            }
            mSignInOptions = builder.build();
        }
        return mSignInOptions;
    }

    /**
     * The client is bound to the options above and to whichever activity first reaches here.
     */
    private GoogleSignInClient getGoogleSignInClientInstance(Activity activity) {
        if (mGoogleSignInClient == null) {
            mGoogleSignInClient = GoogleSignIn.getClient(activity, getSignInOptionsInstance());
        }
        return mGoogleSignInClient;
    }

    @Override
    public void login(Activity activity, CallBack<Boolean> callBack) {
        // On success the account id is stored as both UIN and USER_ID, and the server auth code is
        // stored as SESSION, before the caller gets true.
        signIn(activity, new SignInCallback<GoogleSignInAccount>() {
            @Override
            public void onSuccess(GoogleSignInAccount signedInAccount) {
                SdkMgr.getInst().setPropStr("UIN", signedInAccount.getId());
                SdkMgr.getInst().setPropStr("SESSION", signedInAccount.getServerAuthCode());
                SdkMgr.getInst().setPropStr("USER_ID", signedInAccount.getId());
                SdkMgr.getInst().setPropStr("USR_NAME", signedInAccount.getDisplayName());
                SdkMgr.getInst().setPropStr("UEMAIL", signedInAccount.getEmail());
                callBack.onFinish(true);
            }

            @Override
            public void onFailed() {
                callBack.onFinish(false);
            }
        });
    }

    /**
     * 静默-弹窗登陆，获取 GoogleAccount
     * 1. 回调成功，直接从 result 拿到 Account 账号并回调
     * 2. 回调失败，拉起登陆界面，登陆成功后回调 onActivityResult -> executeAndClearCheckAccountCallbacks
     *
     * @param callback
     */
    @Override
    public void signIn(final Activity activity, final SignInCallback<GoogleSignInAccount> callback) {
        // Each later feature method reaches Play Games only through this chain, so any of them may
        // open the sign-in screen.
        UniSdkUtils.i(TAG, "checkAccount");
        //优先使用已登录且权限足够的账号
        GoogleSignInAccount lastSignedInAccount = GoogleSignIn.getLastSignedInAccount(activity);
        // A cached account counts only if it already holds every scope in the options. Otherwise
        // it falls through to silent sign-in, which may refresh the grants.
        if (lastSignedInAccount != null &&
                GoogleSignIn.hasPermissions(lastSignedInAccount, getSignInOptionsInstance().getScopeArray())) {
            if (callback != null) {
                callback.onSuccess(lastSignedInAccount);
            }
        } else {
            getGoogleSignInClientInstance(activity).silentSignIn().addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
                @Override
                public void onComplete(Task<GoogleSignInAccount> task) {
                    // A successful task with a null account fails at once and does not open the
                    // sign-in UI.
                    if (task.isSuccessful()) {
                        GoogleSignInAccount account = task.getResult();
                        if (account != null) {
                            if (callback != null) callback.onSuccess(account); //静默查询成功，直接查询账号信息
                        } else {
                            if (callback != null) callback.onFailed();
                        }
                    } else {
                        // The callback is queued before the UI starts so the later activity result
                        // can find it. Overlapping calls each launch the screen, but only the
                        // first result finds queued callbacks.
                        mCheckAccountCallbackList.add(callback);
                        //激活授权登陆UI,请求账号权限
                        Intent signInIntent = getGoogleSignInClientInstance(activity).getSignInIntent();
                        activity.startActivityForResult(signInIntent, RC_CHECK_ACCOUNT);
                    }
                }
            });
        }
    }

    @Override
    public boolean hasFriends() {
        try {
            // The reflective probe checks whether the linked Play Games library has
            // loadFriends(int, boolean). If the lookup throws, the flag keeps its previous value.
            Class.forName("com.google.android.gms.games.PlayersClient").getDeclaredMethod("loadFriends", int.class, boolean.class);
            mHasFriends = true;
        } catch (Throwable ignored) {
        }
        return mHasFriends;
    }

    @Override
    public void init(Activity activity, String appId, String googleClientId, String channel) {
        // These values feed getSignInOptionsInstance, so they must be set before the first options
        // build.
        mAppId = appId;
        mWebClientId = googleClientId;
        mChannel = channel;
        UniSdkUtils.i(TAG, "google_web_app_client_id=" + mWebClientId + ", appid=" + mAppId + ", channel=" + mChannel);
        // The options are built here, while the id and channel are known, and are then cached.
        getSignInOptionsInstance();
    }

    @Override
    public void logout(Activity activity, final CallBack<Task<Void>> callback) {
        getGoogleSignInClientInstance(activity)
                .signOut()
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        UniSdkUtils.i(TAG, "signOut-onComplete");
                        if (callback != null) callback.onFinish(task);
                    }
                });
    }

    /**
     * Other request codes, such as those for the achievements, leaderboard and profile screens,
     * are ignored here.
     */
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (RC_CHECK_ACCOUNT == requestCode) {
            executeAndClearCheckAccountCallbacks(data);
        } else if (RC_SHOW_SHARING_FRIENDS_CONSENT == requestCode) {
            // The query is replayed once with isRetry false, whatever resultCode is. A second
            // resolution failure then returns an empty list instead of showing the consent screen
            // again.
            queryFriendList(activity, mCachedType, false, mOnQueryFriendListCallBack);
        }
    }

    /**
     * 请求账号信息，回调方法
     */
    private void executeAndClearCheckAccountCallbacks(Intent data) {
        // If nothing is queued, for example when a second overlapping sign-in screen returns, the
        // result is dropped.
        if (!mCheckAccountCallbackList.isEmpty()) {
            // An account is present only when the sign-in succeeded. Its absence makes every
            // queued callback fail.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            boolean isAuthCacheValid = false;
            GoogleSignInAccount account = null;
            if (result != null) {
                account = result.getSignInAccount();
                if (account != null) {
                    isAuthCacheValid = true;
                    // These are the same five properties that login sets, so a success on this
                    // path stores them before the callbacks run.
                    SdkMgr.getInst().setPropStr("UIN", account.getId());
                    SdkMgr.getInst().setPropStr("SESSION", account.getServerAuthCode());
                    SdkMgr.getInst().setPropStr("USER_ID", account.getId());
                    SdkMgr.getInst().setPropStr("USR_NAME", account.getDisplayName());
                    SdkMgr.getInst().setPropStr("UEMAIL", account.getEmail());
                }
            }
            // Every queued callback gets the same outcome from this single result.
            for (SignInCallback callback : mCheckAccountCallbackList) {
                if (callback == null) {
                    continue;
                }
                if (isAuthCacheValid) { //成功登陆后，回调到账号信息
                    callback.onSuccess(account);
                } else {
                    callback.onFailed();
                }
            }
            // Clearing the list afterwards means a later result cannot answer these callbacks a
            // second time.
            mCheckAccountCallbackList.clear();
        }
    }

    @Override
    public void queryFriendList(final Activity activity, final int type, final boolean isRetry, final OnQueryFriendListCallBack callBack) {
        UniSdkUtils.i(TAG, "queryFriendList");
        // The warning is only logged. The query still signs in and then reports an empty list.
        if (!mHasFriends) {
            UniSdkUtils.w(TAG, "no friends api");
        }
        mOnQueryFriendListCallBack = callBack;
        signIn(activity, new SignInCallback<GoogleSignInAccount>() {
            @Override
            public void onSuccess(GoogleSignInAccount account) {
                final List<AccountInfo> friendListInfo = new LinkedList<>();
                // Without the friends API, or without an account, the caller gets an empty list
                // with the requested type.
                if (!mHasFriends || account == null) {
                    if (callBack != null) {
                        callBack.onFinish(friendListInfo, type);
                    }
                    return;
                }
                // Only this first page is read, with forceReload false, so at most 200 friends are
                // returned.
                int pageSize = 200; //设置每页加载200人
                PlayersClient playersClient = Games.getPlayersClient(activity, account);
                playersClient.loadFriends(pageSize, false).addOnSuccessListener(new OnSuccessListener<AnnotatedData<PlayerBuffer>>() {
                    @Override
                    public void onSuccess(AnnotatedData<PlayerBuffer> playerAnnotatedData) {
                        // Each player is copied into an AccountInfo before the buffer is released,
                        // because Player entries from a released buffer can no longer be read. The
                        // icon is set only when a URI exists.
                        PlayerBuffer buffer = playerAnnotatedData.get();
                        for (Player player : buffer) {
                            UniSdkUtils.i(TAG, player + "");
                            AccountInfo accountInfo = new AccountInfo();
                            accountInfo.setAccountId(player.getPlayerId());
                            accountInfo.setNickname(player.getDisplayName());
                            Uri iconImageUri = player.getIconImageUri();
                            if (iconImageUri != null)
                                accountInfo.setIcon(iconImageUri.toString());
                            friendListInfo.add(accountInfo);
                        }
                        buffer.release();
                        if (callBack != null) {
                            callBack.onFinish(friendListInfo, type);
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        boolean isHandled = false;
                        // Consent is offered only on the first attempt and only for the
                        // friends-resolution exception. Every other failure ends with the list
                        // still empty.
                        if (isRetry && e instanceof FriendsResolutionRequiredException) {
                            final FriendsResolutionRequiredException ex = (FriendsResolutionRequiredException) e;
                            PendingIntent pendingIntent = ex.getResolution();
                            try {
                                // mCachedType is stored before the consent screen starts, so
                                // onActivityResult can replay the same type.
                                mCachedType = type;
                                activity.startIntentSenderForResult(pendingIntent.getIntentSender(), RC_SHOW_SHARING_FRIENDS_CONSENT, null, 0, 0, 0, null);
                                isHandled = true;
                            } catch (IntentSender.SendIntentException sendIntentException) {
                                sendIntentException.printStackTrace();
                            }
                        }
                        // Once the consent screen is launched, the callback waits for the replay.
                        // If sending the intent fails, it is answered now with an empty list.
                        if (!isHandled && callBack != null) {
                            callBack.onFinish(friendListInfo, type);
                        }
                    }
                });
            }

            @Override
            public void onFailed() {
                // If sign-in fails, the caller still gets a fresh empty list rather than no
                // callback.
                if (callBack != null) {
                    callBack.onFinish(new LinkedList<AccountInfo>(), type);
                }
            }
        });
    }

    @Override
    public void updateEvent(Activity activity, final String eventId, final int increment) {
        signIn(activity, new SignInCallback<GoogleSignInAccount>() {
            @Override
            public void onSuccess(GoogleSignInAccount signedInAccount) {
                if (signedInAccount != null) {
                    EventsClient eventsClient = Games.getEventsClient(activity, signedInAccount);
                    // The increment is fire-and-forget. Neither a sign-in failure nor an increment
                    // failure is reported to the caller.
                    eventsClient.increment(eventId, increment);
                }
            }

            @Override
            public void onFailed() {

            }
        });
    }

    @Override
    public void displayAchievement(final Activity activity) {
        signIn(activity, new SignInCallback<GoogleSignInAccount>() {
            @Override
            public void onSuccess(GoogleSignInAccount account) {
                if (account != null) {
                    AchievementsClient achievementsClient = Games.getAchievementsClient(activity, account);
                    // Failures are only logged. On success the achievements screen opens under
                    // RC_ACHIEVEMENT, which onActivityResult ignores.
                    achievementsClient.getAchievementsIntent().addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            UniSdkUtils.e(TAG, e.getMessage() + "");
                        }
                    }).addOnSuccessListener(new OnSuccessListener<Intent>() {
                        @Override
                        public void onSuccess(Intent intent) {
                            activity.startActivityForResult(intent, RC_ACHIEVEMENT);
                        }
                    });
                } else {
                    UniSdkUtils.e(TAG, "null account");
                }
            }

            @Override
            public void onFailed() {
                UniSdkUtils.e(TAG, "null account");
            }
        });
    }

    /**
     * increment 大于 0 时按步数递增成就，否则直接解锁成就
     *
     * @param achievementId
     * @param increment
     */
    @Override
    public void updateAchievement(Activity activity, final String achievementId, final int increment, final CallBack<Boolean> callBack) {
        signIn(activity, new SignInCallback<GoogleSignInAccount>() {
            @Override
            public void onSuccess(GoogleSignInAccount account) {
                // callBack is invoked with no null check on every path, so it must be non-null.
                if (account == null) {
                    UniSdkUtils.e(TAG, "null account");
                    callBack.onFinish(false);
                    return;
                }
                // A positive increment advances a stepped achievement by that many steps, while 0
                // or -3, for example, unlocks it outright.
                if (increment > 0) {
                    Games.getAchievementsClient(activity, account)
                            .increment(achievementId, increment);
                    // The result is true once the request is issued. It does not wait for the
                    // increment or unlock task to finish.
                    callBack.onFinish(true);
                } else {
                    Games.getAchievementsClient(activity, account)
                            .unlock(achievementId);
                    callBack.onFinish(true);
                }
            }

            @Override
            public void onFailed() {
                UniSdkUtils.e(TAG, "null account");
                callBack.onFinish(false);
            }
        });
    }


    @Override
    public void displayLeaderboard(final Activity activity, final String leaderboardId, final CallBack<Boolean> callBack) {
        signIn(activity, new SignInCallback<GoogleSignInAccount>() {
            @Override
            public void onSuccess(GoogleSignInAccount account) {
                if (account != null) {
                    LeaderboardsClient leaderboardsClient = Games.getLeaderboardsClient(activity, account);
                    leaderboardsClient.getLeaderboardIntent(leaderboardId)
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    UniSdkUtils.e(TAG, e.getMessage() + "");
                                    // Here false means the leaderboard intent could not be
                                    // fetched.
                                    callBack.onFinish(false);
                                }
                            })
                            .addOnSuccessListener(new OnSuccessListener<Intent>() {
                                @Override
                                public void onSuccess(Intent intent) {
                                    activity.startActivityForResult(intent, RC_LEADERBOARD);
                                    // The result is true once the screen has been launched, not
                                    // when the player closes it.
                                    callBack.onFinish(true);
                                }
                            });
                } else {
                    callBack.onFinish(false);
                }
            }

            @Override
            public void onFailed() {
                UniSdkUtils.e(TAG, "null account");
                callBack.onFinish(false);
            }
        });
    }

    @Override
    public void updateRank(Activity activity, final String id, final double score, final CallBack<Boolean> callBack) {
        signIn(activity, new SignInCallback<GoogleSignInAccount>() {
            @Override
            public void onSuccess(GoogleSignInAccount account) {
                if (account != null) {
                    LeaderboardsClient leaderboardsClient = Games.getLeaderboardsClient(activity, account);
                    // The cast truncates toward zero, so 99.9 is submitted as 99 and -1.5 as -1.
                    // The result is true as soon as the submit is issued.
                    leaderboardsClient.submitScore(id, (long) score);
                    callBack.onFinish(true);
                } else {
                    UniSdkUtils.e(TAG, "null account");
                    callBack.onFinish(false);
                }
            }

            @Override
            public void onFailed() {
                UniSdkUtils.e(TAG, "null account");
                callBack.onFinish(false);
            }
        });
    }

    @Override
    public void queryMyAccount(Activity activity, final CallBack<AccountInfo> callBack) {
        signIn(activity, new SignInCallback<GoogleSignInAccount>() {
            @Override
            public void onSuccess(GoogleSignInAccount signedInAccount) {
                // The account id, photo URL and display name of the signed-in account fill the
                // result. The icon is left unset when there is no photo.
                if (null != signedInAccount) {
                    final AccountInfo accountinfo = new AccountInfo();
                    accountinfo.setAccountId(signedInAccount.getId());
                    Uri icon = signedInAccount.getPhotoUrl();
                    if (icon != null) {
                        accountinfo.setIcon(icon.toString());
                    }
                    String nick = signedInAccount.getDisplayName();
                    accountinfo.setNickname(nick);
                    callBack.onFinish(accountinfo);
                } else {
                    UniSdkUtils.e(TAG, "null signedInAccount");
                    // Failure yields an empty AccountInfo rather than null, so callers must check
                    // its fields.
                    callBack.onFinish(new AccountInfo());
                }
            }

            @Override
            public void onFailed() {
                UniSdkUtils.e(TAG, "null signedInAccount");
                callBack.onFinish(new AccountInfo());
            }
        });
    }

    @Override
    public void showProfile(final Activity activity, final String accountId, final CallBack<Boolean> callBack) {
        signIn(activity, new SignInCallback<GoogleSignInAccount>() {
            @Override
            public void onSuccess(GoogleSignInAccount signedInAccount) {
                if (signedInAccount != null) {
                    // The intent shows the signed-in player's profile compared with the player
                    // identified by accountId. The result is true once it has been launched.
                    Games.getPlayersClient(activity, signedInAccount).getCompareProfileIntent(accountId)
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    UniSdkUtils.e(TAG, e.getMessage() + "");
                                    callBack.onFinish(false);
                                }
                            })
                            .addOnSuccessListener(new OnSuccessListener<Intent>() {
                                @Override
                                public void onSuccess(Intent intent) {
                                    activity.startActivityForResult(intent, RC_SHOW_PROFILE);
                                    callBack.onFinish(true);
                                }
                            });
                } else {
                    UniSdkUtils.e(TAG, "null signedInAccount");
                    callBack.onFinish(false);
                }
            }

            @Override
            public void onFailed() {
                UniSdkUtils.e(TAG, "null signedInAccount");
                callBack.onFinish(false);
            }
        });
    }

    @Override
    public void requestEmailFromGoogleAccount(Activity activity, final CallBack<String> callBack) {
        signIn(activity, new SignInCallback<GoogleSignInAccount>() {
            @Override
            public void onSuccess(GoogleSignInAccount signedInAccount) {
                if (null != signedInAccount) {
                    // The email comes from the signed-in account. Null is returned on either
                    // failure path.
                    callBack.onFinish(signedInAccount.getEmail());
                } else {
                    UniSdkUtils.e(TAG, "null signedInAccount");
                    callBack.onFinish(null);
                }
            }

            @Override
            public void onFailed() {
                UniSdkUtils.e(TAG, "null signedInAccount");
                callBack.onFinish(null);
            }
        });
    }
}
