package com.netease.ntunisdk.base;

import java.util.List;

// The game's listener for the friend lists.
public interface OnQueryFriendListener {
    void queryFriendListFinished(List<AccountInfo> friends);
    void queryFriendListInGameFinished(List<AccountInfo> friends);
    void queryAvailablesInviteesFinished(List<AccountInfo> invitees);
}
