/*
 * Receives the friend accounts from Api.queryFriendList together with a type value.
 */
package com.netease.ntunisdk.google;

import com.netease.ntunisdk.base.AccountInfo;

import java.util.List;

public interface OnQueryFriendListCallBack {
    void onFinish(List<AccountInfo> friends, int type);
}
