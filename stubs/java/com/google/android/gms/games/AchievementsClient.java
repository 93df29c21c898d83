// Stand-in for Play Games' achievements client: records the updates.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class AchievementsClient {
    public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";

    public Task<Intent> getAchievementsIntent() { return Tasks.forResult(new Intent(ACTION_SHOW_ACHIEVEMENTS)); }

    /**
     * Both calls only append a line to Games.calls here; nothing reaches Play Games.
     */
    public void increment(String id, int numSteps) { Games.calls.add("increment " + id + " " + numSteps); }

    public void unlock(String id) { Games.calls.add("unlock " + id); }
}
