/*
 * Listens for broadcasts and checks whether the action is the Play Store install-referrer action.
 */
package com.netease.lotr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class InstallReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // The comparison calls equals on the action, so the intent must carry one.
        if (action.equals("com.android.vending.INSTALL_REFERRER")) {
        }
    }
}
