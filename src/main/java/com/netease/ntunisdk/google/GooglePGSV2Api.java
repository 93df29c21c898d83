/*
 * Implements the Api contract on top of the Play Games Services clients, turning each request into
 * a chain of Tasks whose outcome reaches the caller through a callback. Most operations first run
 * signIn, which initializes the games SDK, signs in and loads the current Player, and only then
 * call the specific games client. init must run before login because it supplies the web client id
 * used to request the server auth code. Friend queries may need a consent screen, so the requested
 * type and callback are kept in fields for onActivityResult to repeat the query when that screen
 * returns.
 */
package com.netease.ntunisdk.google;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;

import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.games.FriendsResolutionRequiredException;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayerBuffer;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.netease.ntunisdk.base.AccountInfo;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;

import java.util.LinkedList;
import java.util.List;

public class GooglePGSV2Api implements Api<Player> {

    /**
     * Request codes for activities started here; each one is the previous code plus one, and the &
     * 0xffff mask keeps every value in the range 0 to 65535.
     */
    private static final int RC_CHECK_ACCOUNT = Math.abs(1350898948) & 0xffff;
    private static final int RC_LEADERBOARD = Math.abs(RC_CHECK_ACCOUNT + 1) & 0xffff;
    private static final int RC_ACHIEVEMENT = Math.abs(RC_LEADERBOARD + 1) & 0xffff;
    private static final int RC_SHOW_SHARING_FRIENDS_CONSENT = Math.abs(RC_ACHIEVEMENT + 1) & 0xffff;
    private static final int RC_SHOW_PROFILE = Math.abs(RC_SHOW_SHARING_FRIENDS_CONSENT + 1) & 0xffff;


    private static final String TAG = "GooglePGSApi_V2";

    private String mWebClientId;

    private String mAppId;

    private String mChannel;

    /**
     * Set to true once hasFriends finds loadFriends by reflection, and never reset to false
     * afterwards.
     */
    private boolean mHasFriends = false;

    /**
     * Friend-list type saved just before the consent screen is launched, so onActivityResult can
     * repeat the query with it; -1 until then.
     */
    private int mCachedType = -1;

    /**
     * Callback from the latest queryFriendList call, reused by onActivityResult when the consent
     * screen returns.
     */
    private OnQueryFriendListCallBack mOnQueryFriendListCallBack = null;

    @Override
    public void login(Activity activity, CallBack<Boolean> callBack) {
        UniSdkUtils.i(TAG, " start login");
        signIn(activity, new SignInCallback<Player>() {
            @Override
            public void onSuccess(Player player) {
                // Uses the web client id stored by init; the false argument does not force a token
                // refresh.
                PlayGames.getGamesSignInClient(activity).requestServerSideAccess(mWebClientId, false).addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (task.isSuccessful()) {
                            // The server auth code is stored as the session
                            String serverAuthCode = task.getResult();
                            // UIN and USER_ID both receive the player id, and the email property
                            // is set empty because none is obtained here.
                            SdkMgr.getInst().setPropStr("UIN", player.getPlayerId());
                            SdkMgr.getInst().setPropStr("SESSION", serverAuthCode);
                            SdkMgr.getInst().setPropStr("USER_ID", player.getPlayerId());
                            SdkMgr.getInst().setPropStr("USR_NAME", player.getDisplayName());
                            SdkMgr.getInst().setPropStr("UEMAIL","");
                            callBack.onFinish(true);
                        } else {
                            // The player signed in but no server auth code was obtained, so login
                            // still reports failure.
                            callBack.onFinish(false);
                        }
                    }
                });
            }

            @Override
            public void onFailed() {
                callBack.onFinish(false);
            }
        });
    }

    @Override
    public void logout(Activity activity, CallBack<Task<Void>> callBack) {
    }

    /**
     * Shared first step for almost every call: initializes the games SDK on each call, signs in,
     * then loads the current Player. The callback gets onSuccess with that player only if both
     * steps succeed; otherwise it gets onFailed.
     */
    @Override
    public void signIn(Activity activity, SignInCallback<Player> callback) {
        // Initialize google play games
        PlayGamesSdk.initialize(activity);

        // Google sign-in logic
        Task<AuthenticationResult> authResult = PlayGames.getGamesSignInClient(activity).signIn();
        authResult.addOnCompleteListener(new OnCompleteListener<AuthenticationResult>() {
            @Override
            public void onComplete(Task<AuthenticationResult> task) {
                if (task.isSuccessful()) {
                    PlayGames.getPlayersClient(activity).getCurrentPlayer().addOnSuccessListener(new OnSuccessListener<Player>() {
                        @Override
                        public void onSuccess(Player player) {
                            callback.onSuccess(player);
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            callback.onFailed();
                        }
                    });
                } else {
                    // The sign-in task failed, so the player lookup is skipped.
                    callback.onFailed();
                }
            }
        });
    }

    /**
     * Probes by reflection for PlayersClient.loadFriends(int, boolean), so friends are reported
     * only when the linked games library has that method; any Throwable, such as a missing class,
     * leaves the flag as it was.
     */
    @Override
    public boolean hasFriends() {
        try {
            Class<?> cls = Class.forName("com.google.android.gms.games.PlayersClient");
            cls.getDeclaredMethod("loadFriends", int.class, boolean.class);
            mHasFriends = true;
        } catch (Throwable t) {}
        return mHasFriends;
    }

    @Override
    public void init(Activity activity, String appId, String webClientId, String channel) {
        // Values are only stored here; login reads mWebClientId later, so init must come first.
        this.mAppId = appId;
        this.mWebClientId = webClientId;
        this.mChannel = channel;
        UniSdkUtils.i(TAG, "google_web_app_client_id="+mWebClientId + ", appid="+mAppId + ", channel="+mChannel);
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Only the consent request is handled, and resultCode is not examined. The query reruns
        // with isRetry false, so if friends are still unavailable the callback gets an empty list
        // instead of another consent prompt.
        if (RC_SHOW_SHARING_FRIENDS_CONSENT == requestCode) {
            queryFriendList(activity, mCachedType, false, mOnQueryFriendListCallBack);
        }
    }

    @Override
    public void queryFriendList(Activity activity, int type, boolean isRetry, final OnQueryFriendListCallBack queryFriendListCallBack) {
        // Stored so that a consent round trip through onActivityResult reaches this same callback.
        mOnQueryFriendListCallBack = queryFriendListCallBack;
        signIn(activity, new SignInCallback<Player>() {
            @Override
            public void onSuccess(Player player) {
                // Created before loading so that both the success and failure paths hand the same
                // list to the callback; on failure it is still empty.
                List<AccountInfo> list = new LinkedList<>();
                // Loads at most 200 friends; the false argument allows cached data instead of
                // forcing a reload.
                PlayGames.getPlayersClient(activity).loadFriends(200, false).addOnSuccessListener(new OnSuccessListener<AnnotatedData<PlayerBuffer>>() {
                    @Override
                    public void onSuccess(AnnotatedData<PlayerBuffer> annotatedData) {
                        PlayerBuffer buffer = annotatedData.get();
                        for (Player player : buffer) {
                            UniSdkUtils.i(TAG, player + "");
                            AccountInfo accountInfo = new AccountInfo();
                            accountInfo.setAccountId(player.getPlayerId());
                            accountInfo.setNickname(player.getDisplayName());
                            Uri uri = player.getIconImageUri();
                            if (uri != null) {
                                accountInfo.setIcon(uri.toString());
                            }
                            list.add(accountInfo);
                        }
                        // The buffer must be released once its players have been copied into
                        // AccountInfo objects.
                        buffer.release();
                        if (queryFriendListCallBack != null) {
                            queryFriendListCallBack.onFinish(list, type);
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // Consent is requested only when isRetry is true; the retry from
                        // onActivityResult passes false and goes straight to the empty-list
                        // result.
                        if (isRetry && e instanceof FriendsResolutionRequiredException) {
                            final PendingIntent pendingIntent = ((FriendsResolutionRequiredException)e).getResolution();
                            try {
                                // Saved before launching so that the re-query in onActivityResult
                                // uses this type.
                                mCachedType = type;
                                activity.startIntentSenderForResult(pendingIntent.getIntentSender(), RC_SHOW_SHARING_FRIENDS_CONSENT, null, 0, 0, 0, null);
                            } catch (IntentSender.SendIntentException sendIntentException) {
                                sendIntentException.printStackTrace();
                                // If the consent screen cannot be launched, the empty list is
                                // reported right away.
                                if (queryFriendListCallBack != null) {
                                    queryFriendListCallBack.onFinish(list, type);
                                }
                            }
                        } else {
                            if (queryFriendListCallBack != null) {
                                queryFriendListCallBack.onFinish(list, type);
                            }
                        }
                    }
                });
            }

            @Override
            public void onFailed() {
                if (queryFriendListCallBack != null) {
                    // When sign-in fails, a fresh empty list is returned with the requested type,
                    // so the caller still gets a result.
                    queryFriendListCallBack.onFinish(new LinkedList<>(), type);
                }
            }
        });
    }

    @Override
    public void updateEvent(Activity activity, String eventId, int delta) {
        signIn(activity, new SignInCallback<Player>() {
            @Override
            public void onSuccess(Player player) {
                // Increments the event by delta without waiting for or checking the task's
                // outcome.
                PlayGames.getEventsClient(activity).increment(eventId, delta);
            }

            @Override
            public void onFailed() {
// This method has no callback, so a sign-in failure is only logged.
UniSdkUtils.e(TAG, "null account");
            }
        });
    }

    @Override
    public void displayAchievement(Activity context) {
        signIn(context, new SignInCallback<Player>() {
            @Override
            public void onSuccess(Player player) {
                PlayGames.getAchievementsClient(context).getAchievementsIntent().addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        // Only the success path of the intent task is handled, and there is no
                        // callback to notify.
                        context.startActivityForResult(intent, RC_ACHIEVEMENT);
                    }
                });
            }

            @Override
            public void onFailed() {
                UniSdkUtils.e(TAG, "null account");
            }
        });
    }

    @Override
    public void updateAchievement(Activity context, String achievementId, int increment, CallBack<Boolean> callBack) {
        signIn(context, new SignInCallback<Player>() {
            @Override
            public void onSuccess(Player player) {
                // A positive increment advances an incremental achievement; for example, 3 adds
                // three steps. Zero or a negative value unlocks the achievement instead.
                if (increment > 0) {
                    PlayGames.getAchievementsClient(context).increment(achievementId, increment);
                    // true is reported once the call is issued, without waiting for the task to
                    // finish.
                    callBack.onFinish(true);
                } else {
                    PlayGames.getAchievementsClient(context).unlock(achievementId);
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
    public void displayLeaderboard(Activity context, String leaderboardId, CallBack<Boolean> callBack) {
        signIn(context, new SignInCallback<Player>() {
            @Override
            public void onSuccess(Player player) {
                // The failure and success listeners attach to the same task, so exactly one of
                // them fires and the callback is called once.
                PlayGames.getLeaderboardsClient(context).getLeaderboardIntent(leaderboardId).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        UniSdkUtils.e(TAG, e.getMessage() + "");
                        callBack.onFinish(false);
                    }
                }).addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        // true is reported as soon as the leaderboard UI is launched, not when the
                        // user closes it.
                        context.startActivityForResult(intent, RC_LEADERBOARD);
                        callBack.onFinish(true);
                    }
                });
            }

            @Override
            public void onFailed() {
                UniSdkUtils.e(TAG, "null account");
                callBack.onFinish(false);
            }
        });
    }

    @Override
    public void updateRank(Activity context, String leaderboardId, double score, CallBack<Boolean> callBack) {
        signIn(context, new SignInCallback<Player>() {
            @Override
            public void onSuccess(Player player) {
                // The cast to long drops the fraction toward zero: 12.9 submits 12 and -3.7
                // submits -3.
                PlayGames.getLeaderboardsClient(context).submitScore(leaderboardId, (long)score);
                callBack.onFinish(true);
            }

            @Override
            public void onFailed() {
                UniSdkUtils.e(TAG, "null account");
                callBack.onFinish(false);
            }
        });
    }

    @Override
    public void queryMyAccount(Activity context, CallBack<AccountInfo> callBack) {
        signIn(context, new SignInCallback<Player>() {
            @Override
            public void onSuccess(Player player) {
                AccountInfo accountInfo = new AccountInfo();
                accountInfo.setAccountId(player.getPlayerId());
                Uri uri = player.getIconImageUri();
                if (uri != null) {
                    accountInfo.setIcon(uri.toString());
                }
                accountInfo.setNickname(player.getDisplayName());
                callBack.onFinish(accountInfo);
            }

            @Override
            public void onFailed() {
                UniSdkUtils.e(TAG, "null signedInAccount");
                // An empty AccountInfo, not null, tells the caller that sign-in failed.
                callBack.onFinish(new AccountInfo());
            }
        });
    }

    @Override
    public void showProfile(Activity context, final String accountId, CallBack<Boolean> callBack) {
        signIn(context, new SignInCallback<Player>() {
            @Override
            public void onSuccess(Player player) {
                // Opens the compare-profile screen for accountId; as with the leaderboard, only
                // one of the two listeners runs.
                PlayGames.getPlayersClient(context).getCompareProfileIntent(accountId).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        UniSdkUtils.e(TAG, e.getMessage() + "");
                        callBack.onFinish(false);
                    }
                }).addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        context.startActivityForResult(intent, RC_SHOW_PROFILE);
                        callBack.onFinish(true);
                    }
                });
            }

            @Override
            public void onFailed() {
                UniSdkUtils.e(TAG, "null signedInAccount");
                callBack.onFinish(false);
            }
        });
    }

    @Override
    public void requestEmailFromGoogleAccount(Activity context, CallBack<String> callBack) {
        UniSdkUtils.e(TAG, "not support requestEmailFromGoogleAccount");
        // Always answers null, because this implementation obtains no email.
        callBack.onFinish(null);
    }
}
