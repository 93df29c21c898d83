// Stand-in for the GM page library (com.netease.unisdk.gmbridge5), outside code that fronts NetEase's GM
// service: it preloads the GM page's texts from the GM server, which is not rebuilt: nothing to load here.
package com.netease.unisdk.gmbridge5.data;

import android.content.Context;

public class I18nManager {
    public static void preGMStrings(Context context) {
    }
}
