/*
 * Lazily created singleton that caches the server's scanner configuration and runs a follow-up
 * action once the configuration is available. call fetches the config through QrConfigTask only
 * while none is cached, then runs the given Runnable or, lacking one, reports a cancel; reset
 * drops the cache so the next call fetches again. A failed fetch shows an alert whose button
 * finishes the activity and reports a cancel.
 */
package com.netease.mpay.oversea.scan;

import android.app.Activity;
import android.content.DialogInterface;

import com.netease.mpay.oversea.scan.server.ServerApiCallback;
import com.netease.mpay.oversea.scan.server.modules.ApiError;
import com.netease.mpay.oversea.scan.tasks.QrConfigTask;
import com.netease.mpay.oversea.scan.tasks.responses.QrConfigResponse;
import com.netease.mpay.oversea.scan.widgets.Alerters;
import com.netease.mpay.oversea.scan.widgets.ProgressView;

public class ScannerApp {

    private static ScannerApp sInstance;
    private QrConfigResponse mConfig;

    private ScannerApp() {
        reset();
    }

    /**
     * The lock only guards creation; once set, the same instance is returned every time.
     */
    public static ScannerApp getInstance() {
        synchronized (ScannerApp.class) {
            if (sInstance == null) {
                sInstance = new ScannerApp();
            }
        }
        return sInstance;
    }

    /**
     * @param activity  调用Activity
     * @param progress  展示圈
     * @param callback  回调函数
     * @param runnable  拉取配置后的操作
     */
    public void call(Activity activity, ScannerCallback callback, ProgressView progress, Runnable runnable) throws Exception {
        if (callback == null) {
            throw new Exception("LoginCallback is null");
        }

        // A dead activity is reported as a cancel rather than an exception, unlike a missing
        // callback.
        if (activity == null || activity.isFinishing()) {
            callback.onScannerCancel();
            return;
        }

        if(mConfig == null) {
            fetchConfig(activity, Consts.APP_ID, runnable, progress,callback);
        } else {
            if (runnable != null) {
                // do next
                runnable.run();
            } else {
                callback.onScannerCancel();
            }
        }
    }

    public QrConfigResponse getConfig() {
        // With no cached config a fresh empty QrConfigResponse is returned each time and is not
        // stored, so call still fetches later.
        return mConfig == null ? new QrConfigResponse() : mConfig;
    }

    public void reset() {
        mConfig = null;
    }

    private void fetchConfig(final Activity activity, String appId, final Runnable runnable, final ProgressView progress, final ScannerCallback callback) {
        new QrConfigTask(activity, appId, progress, new ServerApiCallback<QrConfigResponse>() {

            @Override
            public void onSuccess(QrConfigResponse result) {
                mConfig = result;
                if (runnable != null) {
                    runnable.run();
                } else {
                    callback.onScannerCancel();
                }
            }

            @Override
            public void onFailure(int code, ApiError error) {
                // Only error.reason is shown; the code is not used.
                ScannerApp.this.showErrorMsg(activity, error.reason, callback);
            }
        }).execute();
    }

    private void showErrorMsg(final Activity activity, String msg, final ScannerCallback callback) {
        Alerters alerters = new Alerters(activity);
        alerters.alert(msg, ScannerUtils.getStringByLocale(activity, R.string.netease_mpay_oversea__codescanner_ok), null, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The activity is finished before the callback runs.
                activity.finish();
                callback.onScannerCancel();
            }
        }, null, false);
    }
}
