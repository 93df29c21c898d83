package com.netease.ntunisdk.base;

// What the game shares, and through which share channel.
public class ShareInfo {
    private int shareChannel;

    public int getShareChannel() { return shareChannel; }
    public void setShareChannel(int shareChannel) { this.shareChannel = shareChannel; }
}
