/*
 * Shows one long toast at a time near the top of the screen. sToast holds the toast being shown so
 * that the next call or cancelToast can cancel it.
 */
package com.netease.mpay.oversea.scan.widgets.toast;

import android.app.Activity;
import android.view.Gravity;
import android.widget.Toast;

/**
 * 确认界面顶部的提示
 */
public class ScanCodeLoginToast {
    private static Toast sToast;

    public static void toastAt(Activity activity, String text, int xOffset, int yOffset) {
        cancelToast();
        // Uses the application context, so the toast holds no reference to the Activity.
        sToast = Toast.makeText(activity.getApplicationContext(), text, Toast.LENGTH_LONG);
        sToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, xOffset, yOffset);
        sToast.show();
    }

    public static void cancelToast() {
        if (sToast != null) {
            sToast.cancel();
            sToast = null;
        }
    }
}
