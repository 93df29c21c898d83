package com.netease.ntunisdk.base;

import org.json.JSONException;
import org.json.JSONObject;

// A player account (own or a friend) as the channels hand it to the game.
public class AccountInfo {
    private String accountId = "";
    private String nickname = "";
    private String icon = "";

    public void setAccountId(String accountId) { this.accountId = accountId; }
    public void setNickname(String nickname) { this.nickname = nickname; }
    public void setIcon(String icon) { this.icon = icon; }

    public static JSONObject obj2Json(AccountInfo info) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("accountId", info.accountId);
        json.put("nickname", info.nickname);
        json.put("icon", info.icon);
        return json;
    }
}
