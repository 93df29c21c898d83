/*
 * Window and configuration helpers for the scan screen.
 */
package com.netease.mpay.oversea.scan.tools;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.netease.mpay.oversea.scan.MpayConfig;

public class Utils {

    public static void changeLanguage(Activity activity, MpayConfig.GameLanguage language) {
        Resources resources = activity.getResources();
        // This edits the activity's own Resources configuration in place, so later resource
        // lookups on this activity use the new locale.
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(language.getLocale());
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    public static boolean isLandscape(Activity activity) {
        return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static void hideNavigationBar(Window window) {
        // Hides the navigation bar in sticky immersive mode, and lays the content out as if the
        // bar were hidden, so the layout does not jump when it appears.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }

    public static void setUseCutoutAboveP(Activity activity) {
        // layoutInDisplayCutoutMode exists only from API 28, so older versions are left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams params = activity.getWindow().getAttributes();
            // SHORT_EDGES lets the window extend into a cutout on the short edges of the screen.
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            activity.getWindow().setAttributes(params);
        }
    }

    public static int getStatusBarHeight(Activity activity, int defaultHeight) {
        Resources resources = activity.getResources();
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the system dimen is not found, and then defaultHeight is
        // used.
        return id > 0 ? resources.getDimensionPixelSize(id) : defaultHeight;
    }
}
