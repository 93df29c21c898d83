package com.netease.ntunisdk.base;

// The game's listener for a submitted leaderboard score.
public interface OnUpdateRankListener {
    void updateRankFinished(boolean success);
}
