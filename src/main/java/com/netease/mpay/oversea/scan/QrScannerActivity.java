/*
 * Opens one screen in either scan mode or confirm mode, chosen by an extra in the Intent. The mode
 * picks an ActivityHandler in onCreate, and the lifecycle calls, activity results and the back key
 * are then forwarded to it. Confirm mode is started for a result, so the calling activity receives
 * that result.
 */
package com.netease.mpay.oversea.scan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.netease.mpay.oversea.scan.tasks.handlers.ActivityHandler;
import com.netease.mpay.oversea.scan.tasks.handlers.ConfirmHandler;
import com.netease.mpay.oversea.scan.tasks.handlers.ScannerHandler;

/**
 * 扫码界面: 以扫描或确认方式启动, 生命周期和结果交给对应的 handler
 */
public class QrScannerActivity extends Activity {
    private static final String KEY_TYPE = "netease_mpay_oversea_codescanner_type";
    private static final int TYPE_SCANNER = 1;
    private static final int TYPE_CONFIRM = 2; // 也是确认界面的 request code

    private ActivityHandler mHandler;

    public static void launchScannerActivity(Activity activity, Intent intent) {
        intent.setClass(activity, QrScannerActivity.class);
        intent.putExtra(KEY_TYPE, TYPE_SCANNER);
        activity.startActivity(intent);
    }

    public static void launchConfirmActivity(Activity activity, Intent intent) {
        intent.setClass(activity, QrScannerActivity.class);
        intent.putExtra(KEY_TYPE, TYPE_CONFIRM);
        // Confirm mode is started with request code 2, so the caller's onActivityResult sees
        // requestCode 2 for it.
        activity.startActivityForResult(intent, TYPE_CONFIRM);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An Intent with no type extra is treated as scan mode.
        if (getIntent().getIntExtra(KEY_TYPE, TYPE_SCANNER) == TYPE_CONFIRM) {
            mHandler = new ConfirmHandler(this);
        } else {
            mHandler = new ScannerHandler(this);
        }
        // mHandler is set before the first forwarded call, so onResume and the later callbacks can
        // use it without a null check.
        mHandler.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mHandler.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mHandler.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // The default back behaviour runs only when the handler returns false.
        if (!mHandler.onBackPressed()) {
            super.onBackPressed();
        }
    }
}
