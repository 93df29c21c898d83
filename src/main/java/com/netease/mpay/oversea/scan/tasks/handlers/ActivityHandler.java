/*
 * Receives QrScannerActivity's lifecycle calls, activity results and back-key presses; every
 * method is a no-op by default, so subclasses override only what they need.
 */
package com.netease.mpay.oversea.scan.tasks.handlers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * QrScannerActivity 把生命周期和结果交给它
 */
public abstract class ActivityHandler {
    protected Activity mActivityInstance;

    public ActivityHandler(Activity activityInstance) {
        mActivityInstance = activityInstance;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * @return true 表示已处理, Activity 不再执行默认的返回
     */
    public boolean onBackPressed() {
        // Returning false lets the activity perform its default back action.
        return false;
    }
}
