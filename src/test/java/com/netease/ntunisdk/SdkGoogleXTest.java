/*
 * Runs the UniSDK with the Play Games channel as its main channel inside Client under Robolectric,
 * with sign-in and games classes whose account, friends and recorded calls the tests set and read.
 * start resets that state, sets up Client and routes every listener into seen as short text, so
 * each test compares seen in order. Sign-in screens and game UIs are checked as activities started
 * for result, and answerSignIn feeds the result back. Recorder acts as a second channel and shows
 * which lifecycle, result, extend and order calls the main channel passes on.
 */
package com.netease.ntunisdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayersClient;
import com.netease.lotr.Client;
import com.netease.ntunisdk.base.AccountInfo;
import com.netease.ntunisdk.base.GamerInterface;
import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OnQueryFriendListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.google.ApiManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

// The game's side of the UniSDK as Client starts it, with the Play Games channel (SdkGoogleX) as main channel.
@RunWith(RobolectricTestRunner.class)
public class SdkGoogleXTest {
    /**
     * Once set, this account supplies the uid (g42), the display name, the email, the auth code
     * used as the session, and the photo URL used as the icon.
     */
    private static final GoogleSignInAccount ACCOUNT =
            new GoogleSignInAccount("g42", "Frodo", "frodo@shire.example", "auth-code", Uri.parse("https://img.example/f.png"));

    // a second channel that records what the main channel hands on to it
    static class Recorder extends SdkBase {
        final List<String> seen = new ArrayList<>();
        /**
         * The INNER_MODE_SECOND_CHANNEL property marks the recorder as a second channel; the main
         * channel's own value stays 0.
         */
        Recorder(Context ctx) { super(ctx); setPropInt("INNER_MODE_SECOND_CHANNEL", 1); }
        public void init(OnFinishInitListener l) {}
        public void login() {}
        public void logout() {}
        public String getLoginUid() { return ""; }
        public String getLoginSession() { return ""; }
        public void upLoadUserInfo() {}
        public void openManager() {}
        public void checkOrder(OrderInfo o) { seen.add("order " + o.getProductId()); }
        public String getChannel() { return "recorder"; }
        public String getSDKVersion() { return "1"; }
        protected String getUniSDKVersion() { return "1"; }
        public void extendFunc(String json) { seen.add(json); }
        public void sdkOnActivityResult(int req, int res, Intent d) { seen.add("result " + req); }
        public void sdkOnResume() { seen.add("resume"); }
        public void sdkOnPause() { seen.add("pause"); }
        public void sdkOnRestart() { seen.add("restart"); }
    }

    // a game package without the google_* string resources
    public static class NoIdsActivity extends Activity {
        /**
         * A different package name means the game's google_* resources are not found, so init
         * meets a missing app id.
         */
        @Override public String getPackageName() { return "com.example.noids"; }
    }

    private ActivityController<Client> ctl;
    private Client client;
    private GamerInterface sdk;
    private final List<String> seen = new ArrayList<>();

    @Before
    public void start() {
        // The account, the recorded games calls and the friend list are static, so they are reset
        // before each test, and the account again after it.
        GoogleSignIn.setAccount(null);
        Games.calls().clear();
        Games.setFriends(new ArrayList<Player>());
        ctl = Robolectric.buildActivity(Client.class).setup();
        client = ctl.get();
        sdk = SdkMgr.getInst();
        sdk.setLoginListener(code -> seen.add("login " + code));
        sdk.setLogoutListener(code -> seen.add("logout " + code));
        sdk.setExtendFuncListener(json -> seen.add(json));
        sdk.setUpdateRankListener(ok -> seen.add("rank " + ok));
        sdk.setUpdateAchievementListener(ok -> seen.add("achievement " + ok));
        // Account answers are turned into JSON text by json, so whole lists compare as strings.
        sdk.setQueryMyAccountListener(a -> seen.add("me " + json(a)));
        sdk.setQueryFriendListener(new OnQueryFriendListener() {
            public void queryFriendListFinished(List<AccountInfo> f) { seen.add("friends " + json(f)); }
            public void queryFriendListInGameFinished(List<AccountInfo> f) { seen.add("in game " + json(f)); }
            public void queryAvailablesInviteesFinished(List<AccountInfo> f) { seen.add("invitees " + json(f)); }
        });
    }

    @After
    public void signOut() { GoogleSignIn.setAccount(null); }

    /**
     * Accepts one AccountInfo or a list of them; list entries are concatenated inside brackets
     * with no separator, so one friend gives [{...}].
     */
    private static String json(Object accounts) {
        try {
            if (accounts instanceof AccountInfo) return AccountInfo.obj2Json((AccountInfo) accounts).toString();
            StringBuilder s = new StringBuilder();
            for (AccountInfo a : (List<AccountInfo>) accounts) s.append(AccountInfo.obj2Json(a));
            return "[" + s + "]";
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    private Intent nextStarted() {
        // Returns null when no activity was started, which the tests use to prove that no screen
        // opened.
        ShadowActivity.IntentForResult started = shadowOf(client).getNextStartedActivityForResult();
        return started == null ? null : started.intent;
    }

    // the player leaves the sign-in screen the channel opened, signed in or not
    private void answerSignIn(int resultCode) {
        // Requires the next started activity to be the sign-in screen, then hands the result code
        // back to Client as that activity's result.
        Intent signIn = nextStarted();
        assertEquals(GoogleSignInClient.ACTION_SIGN_IN, signIn.getAction());
        shadowOf(client).receiveResult(signIn, resultCode, new Intent());
    }

    @Test
    public void startCreatesInitsAndDrivesTheChannels() {
        // Client makes SdkGoogleX the manager instance, and the manager logs init code 0 for the
        // google channel.
        assertTrue(sdk instanceof SdkGoogleX);
        assertTrue(sdk.hasFeature("FEATURE_HAS_RANK"));
        assertTrue(sdk.hasFeature("FEATURE_HAS_FRIEND"));
        List<String> log = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UniSDK SdkMgr")) log.add(item.msg);
        assertTrue(log.contains("channel google init: 0"));

        // a second channel first in the map (the pay channel's place), before those that started
        Recorder rec = new Recorder(client);
        Map<String, SdkBase> channels = ((SdkBase) sdk).getSdkInstMap();
        Map<String, SdkBase> started = new LinkedHashMap<>(channels);
        channels.clear();
        channels.put(rec.getChannel(), rec);
        channels.putAll(started);
        assertEquals("1", sdk.getSDKVersion("recorder"));
        // A string property set on the manager reaches the second channel, but the second-channel
        // flag does not flow back to the manager.
        sdk.setPropStr("LANGUAGE_CODE", "fr");
        assertEquals("fr", rec.getPropStr("LANGUAGE_CODE"));
        assertEquals(1, rec.getPropInt("INNER_MODE_SECOND_CHANNEL", 0));
        assertEquals(0, sdk.getPropInt("INNER_MODE_SECOND_CHANNEL", 0));

        String signOut = "{\"methodId\":\"signOutGoogleAccount\",\"channel\":\"google\"}";
        // Sign-out answers through the extend listener as complete, successful and not canceled.
        sdk.ntExtendFunc(signOut);
        assertTrue(seen.contains("{\"methodId\":\"signOutGoogleAccount\",\"complete\":true,\"successful\":true,\"canceled\":false}"));
        // The recorder sees, in order, the extend call, the result with request code 7, then
        // pause, restart, resume and the checked order; the stop step yields nothing.
        client.onActivityResult(7, Activity.RESULT_OK, null);
        ctl.pause().stop().restart().resume();
        sdk.checkOrder(new OrderInfo("sword"));
        assertEquals(List.of(signOut, "result 7", "pause", "restart", "resume", "order sword"), rec.seen);
    }

    @Test
    public void loginAndLogout() {
        // A cancelled sign-in answers login code 10, leaves the uid empty and sets the session to
        // not_login.
        sdk.login();
        answerSignIn(Activity.RESULT_CANCELED);
        assertEquals(List.of("login 10"), seen);
        assertEquals("", sdk.getLoginUid());
        assertEquals("not_login", sdk.getLoginSession());

        sdk.login();                        // the player signs in on the sign-in screen
        GoogleSignIn.setAccount(ACCOUNT);
        answerSignIn(Activity.RESULT_OK);
        assertEquals("login 0", seen.get(1));
        assertEquals("g42", sdk.getLoginUid());

        // Logout answers 0 and clears the uid, the session and the email property.
        sdk.logout();
        assertEquals("logout 0", seen.get(2));
        assertEquals("", sdk.getLoginUid());
        assertEquals("not_login", sdk.getLoginSession());
        assertEquals("", sdk.getPropStr("UEMAIL"));

        GoogleSignIn.setAccount(ACCOUNT);   // signed in already: no sign-in screen
        // With an account already signed in, login answers at once and fills the uid, the session
        // from the auth code, the name and the email.
        sdk.login();
        assertNull(nextStarted());
        assertEquals("login 0", seen.get(3));
        assertEquals("g42", sdk.getLoginUid());
        assertEquals("auth-code", sdk.getLoginSession());
        assertEquals("Frodo", sdk.getPropStr("USR_NAME"));
        assertEquals("frodo@shire.example", sdk.getPropStr("UEMAIL"));
    }

    @Test
    public void leaderboardsAchievementsEvents() throws Exception {
        // Without an account, updateRank opens sign-in, and cancelling it answers rank false.
        sdk.updateRank("lb1", 12.7);
        answerSignIn(Activity.RESULT_CANCELED);
        assertEquals(List.of("rank false"), seen);

        GoogleSignIn.setAccount(ACCOUNT);
        // Once signed in, each call reaches the games client: 12.7 is sent as 12 with its fraction
        // dropped, a count of 3 increments ach1, a count of 0 unlocks ach2 instead, and the event
        // gets no listener answer.
        sdk.updateRank("lb1", 12.7);
        sdk.updateAchievement("ach1", 3);
        sdk.updateAchievement("ach2", 0);
        sdk.updateEvent("ev1", 2);
        assertEquals(List.of("rank false", "rank true", "achievement true", "achievement true"), seen);
        assertEquals(List.of("score lb1 12", "increment ach1 3", "unlock ach2", "event ev1 2"), Games.calls());

        sdk.displayLeaderboard("lb1");
        Intent shown = nextStarted();
        assertEquals(LeaderboardsClient.ACTION_SHOW_LEADERBOARD, shown.getAction());
        assertEquals("lb1", shown.getStringExtra("leaderboardId"));
        sdk.displayAchievement();           // within 1.2 s: cool-down
        sdk.displayLeaderboard("lb1");
        assertNull(nextStarted());
        // Sleeping 1250 ms outlasts the cool-down, so the next call starts the achievements
        // screen.
        Thread.sleep(1250);
        sdk.displayAchievement();
        assertEquals(AchievementsClient.ACTION_SHOW_ACHIEVEMENTS, nextStarted().getAction());
    }

    @Test
    public void friendsAndProfile() throws Exception {
        GoogleSignIn.setAccount(ACCOUNT);
        // One friend with no icon, whose icon comes out as the empty string.
        Games.setFriends(List.of(new Player("p7", "Sam", null)));
        sdk.queryFriendList();
        sdk.queryFriendListInGame();
        sdk.queryAvailablesInvitees();
        sdk.queryMyAccount();
        String sam = "[{\"accountId\":\"p7\",\"nickname\":\"Sam\",\"icon\":\"\"}]";
        // The same list answers all three friend queries, and the own account's photo URL becomes
        // its icon, with the slashes escaped as \/ by JSONObject.
        assertEquals(List.of("friends " + sam, "in game " + sam, "invitees " + sam,
                "me {\"accountId\":\"g42\",\"nickname\":\"Frodo\",\"icon\":\"https:\\/\\/img.example\\/f.png\"}"), seen);
        seen.clear();

        // Extend calls answer with their methodId plus a results array or the email.
        sdk.ntExtendFunc("{\"methodId\":\"queryFriendList\",\"channel\":\"google\"}");
        assertTrue(seen.contains("{\"methodId\":\"queryFriendList\",\"results\":" + sam + "}"));
        sdk.ntExtendFunc("{\"methodId\":\"requestEmailFromGoogleAccount\",\"channel\":\"google\"}");
        assertTrue(seen.contains("{\"methodId\":\"requestEmailFromGoogleAccount\",\"email\":\"frodo@shire.example\"}"));

        // An empty playerId opens nothing, while a real one opens the compare-profile screen for
        // that player.
        sdk.ntExtendFunc("{\"methodId\":\"showProfile\",\"channel\":\"google\",\"playerId\":\"\"}");
        assertNull(nextStarted());
        sdk.ntExtendFunc("{\"methodId\":\"showProfile\",\"channel\":\"google\",\"playerId\":\"p7\"}");
        Intent profile = nextStarted();
        assertEquals(PlayersClient.ACTION_COMPARE_PROFILE, profile.getAction());
        assertEquals("p7", profile.getStringExtra("playerId"));

        // After sign-out the email request asks for sign-in again, and cancelling it answers an
        // error instead of an email.
        sdk.ntExtendFunc("{\"methodId\":\"signOutGoogleAccount\",\"channel\":\"google\"}");
        assertNull(GoogleSignIn.getLastSignedInAccount(client));
        sdk.ntExtendFunc("{\"methodId\":\"requestEmailFromGoogleAccount\",\"channel\":\"google\"}");
        answerSignIn(Activity.RESULT_CANCELED);
        assertTrue(seen.contains("{\"methodId\":\"requestEmailFromGoogleAccount\",\"error\":\"invalid sign-in account\"}"));
    }

    @Test
    public void initWithoutIdsShowsTheErrorAndFinishes() {
        List<Integer> codes = new ArrayList<>();
        // Init still reports code 0 although the app id is missing, and the error is shown as a
        // toast.
        new SdkGoogleX(Robolectric.buildActivity(NoIdsActivity.class).setup().get()).init(codes::add);
        assertEquals(List.of(0), codes);
        assertEquals("ERROR: google_app_id must be a long integer", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void profileThatCannotBeShownAnswersFalse() {
        GoogleSignIn.setAccount(ACCOUNT);
        // ApiManager is called directly here, without an extend call, so the callback is the only
        // answer.
        ApiManager.getApi().showProfile(client, "p9", ok -> seen.add("profile " + ok)); // no such player
        assertEquals(List.of("profile false"), seen);
        assertNull(nextStarted());
    }
}
