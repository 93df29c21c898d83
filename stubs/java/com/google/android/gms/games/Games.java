// Stand-in for Play Games services: the clients record what the game sends (calls()) and load the friends a
// test's own call sets (setFriends; none by default).
package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.List;

public final class Games {
    public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");

    static final List<String> calls = new ArrayList<>();
    static List<Player> friends = new ArrayList<>();

    public static List<String> calls() { return calls; }

    public static void setFriends(List<Player> players) { friends = players; }

    public static PlayersClient getPlayersClient(Activity activity, GoogleSignInAccount account) { return new PlayersClient(); }
    public static EventsClient getEventsClient(Activity activity, GoogleSignInAccount account) { return new EventsClient(); }
    public static AchievementsClient getAchievementsClient(Activity activity, GoogleSignInAccount account) { return new AchievementsClient(); }
    public static LeaderboardsClient getLeaderboardsClient(Activity activity, GoogleSignInAccount account) { return new LeaderboardsClient(); }
}
