// Stand-in for the GM page library (com.netease.unisdk.gmbridge5), outside code that fronts NetEase's GM
// service: asks the game for the token a GM page needs.
package com.netease.unisdk.gmbridge5;

public interface ITokenRequest {
    void doRequest();
}
