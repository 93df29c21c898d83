// Stand-in for the GM page library (com.netease.unisdk.gmbridge5), outside code that fronts NetEase's GM
// service: told when the GM page closes.
package com.netease.unisdk.gmbridge5;

public interface IWebCloseListener {
    void onWebClose();
}
