// Stand-in for Play Games' leaderboards client: records the scores.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class LeaderboardsClient {
    public static final String ACTION_SHOW_LEADERBOARD = "com.google.android.gms.games.SHOW_LEADERBOARD";

    public Task<Intent> getLeaderboardIntent(String leaderboardId) {
        return Tasks.forResult(new Intent(ACTION_SHOW_LEADERBOARD).putExtra("leaderboardId", leaderboardId));
    }

    /**
     * The score only goes into Games.calls as a line; no leaderboard is updated.
     */
    public void submitScore(String leaderboardId, long score) { Games.calls.add("score " + leaderboardId + " " + score); }
}
