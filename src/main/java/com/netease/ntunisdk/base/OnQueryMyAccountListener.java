package com.netease.ntunisdk.base;

// The game's listener for the player's own account.
public interface OnQueryMyAccountListener {
    void queryMyAccountFinished(AccountInfo account);
}
