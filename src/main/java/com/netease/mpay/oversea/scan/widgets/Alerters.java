/*
 * Builds and shows a new AlertDialog on the Activity given at construction, with a message, a
 * positive button, an optional negative button and a cancelable flag.
 */
package com.netease.mpay.oversea.scan.widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class Alerters {
    private Activity mActivity;

    public Alerters(Activity activity) {
        mActivity = activity;
    }

    public void alert(String message, String positiveText, String negativeText, DialogInterface.OnClickListener positiveListener,
                      DialogInterface.OnClickListener negativeListener, boolean cancelable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
                .setMessage(message)
                .setPositiveButton(positiveText, positiveListener)
                .setCancelable(cancelable);
        // A null negativeText gives a dialog with only the positive button, and negativeListener
        // is then unused.
        if (negativeText != null) {
            builder.setNegativeButton(negativeText, negativeListener);
        }
        builder.show();
    }
}
