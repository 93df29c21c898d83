// Stand-in for Play Games' players client: it knows the players a test sets as friends (Games.setFriends).
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PlayersClient {
    public static final String ACTION_COMPARE_PROFILE = "com.google.android.gms.games.VIEW_PROFILE";

    public Task<AnnotatedData<PlayerBuffer>> loadFriends(int pageSize, boolean forceReload) {
        // Both arguments are ignored: the whole friend list comes in one finished task, with no
        // paging.
        return Tasks.forResult(new AnnotatedData<>(new PlayerBuffer(Games.friends)));
    }

    public Task<Intent> getCompareProfileIntent(String playerId) {
        for (Player p : Games.friends) {
            if (p.getPlayerId().equals(playerId)) return Tasks.forResult(new Intent(ACTION_COMPARE_PROFILE).putExtra("playerId", playerId));
        }
        return Tasks.forException(new IllegalArgumentException("unknown player " + playerId));
    }
}
