package com.netease.ntunisdk.base;

// The game's listener for an updated achievement.
public interface OnUpdateAchievementListener {
    void updateAchievementFinished(boolean success);
}
