/*
 * Keeps one non-cancelable spinner dialog per activity in a static map, building it lazily on the
 * first show and reusing it afterwards. Callers fetch it with getInstance and pair show with
 * dismiss.
 */
package com.netease.ntunisdk.base.utils;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ProgressBar;

import java.util.HashMap;
import java.util.Map;

/** A spinner over an activity while a page or request loads; one per activity. */
public class LoadingDialog {
    /**
     * Keys are the activities themselves, so an entry holds its activity until a later getInstance
     * call finds it destroyed.
     */
    private static final Map<Activity, LoadingDialog> sInstances = new HashMap<>();

    private final Activity mActivity;
    private Dialog mDialog;

    private LoadingDialog(Activity activity) {
        mActivity = activity;
    }

    public static synchronized LoadingDialog getInstance(Activity activity) {
        sInstances.keySet().removeIf(Activity::isDestroyed); // released once its activity is gone
        return sInstances.computeIfAbsent(activity, LoadingDialog::new);
    }

    public void show() {
        // Once the activity is finishing, show does nothing and no dialog is built.
        if (mActivity.isFinishing()) {
            return;
        }
        if (mDialog == null) {
            mDialog = new Dialog(mActivity);
            mDialog.setCancelable(false);
            mDialog.setContentView(new ProgressBar(mActivity));
            if (mDialog.getWindow() != null) {
                mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }
        mDialog.show();
    }

    public void dismiss() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }
}
