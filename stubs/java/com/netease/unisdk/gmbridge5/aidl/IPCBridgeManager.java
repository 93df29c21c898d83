// Stand-in for the GM page library (com.netease.unisdk.gmbridge5), outside code that fronts NetEase's GM
// service: the channel to a GM page shown in its own process. No such process runs here: it logs what it
// is given to send.
package com.netease.unisdk.gmbridge5.aidl;

import android.util.Log;

public class IPCBridgeManager {
    private static final String TAG = "IPCBridgeManager";

    public void send(String message) {
        Log.i(TAG, "send " + message);
    }
}
