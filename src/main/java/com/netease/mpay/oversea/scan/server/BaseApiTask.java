/*
 * Base for requests that run off the UI thread. execute shows the progress view, calls
 * runInBackground on a new thread, then posts back to the main looper to dismiss the progress and
 * hand the StInfo to onPostPerform. Subclasses supply the fetch itself and the local error
 * messages; addLocalErrorMessage fills in a missing reason from getFetchUrlErrorReason.
 */
package com.netease.mpay.oversea.scan.server;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.netease.mpay.oversea.scan.server.modules.ApiCallException;
import com.netease.mpay.oversea.scan.server.modules.ApiError;
import com.netease.mpay.oversea.scan.widgets.Progress;

/**
 * 在后台线程执行请求, 期间显示展示圈, 结果回到 UI 线程交给回调
 */
public abstract class BaseApiTask<Data> {
    protected Activity mActivity;
    protected String mGameId;
    private ServerApiCallback<Data> mCallback;
    private Progress mProgress;

    protected BaseApiTask(Activity activity, String gameId, ServerApiCallback<Data> callback) {
        mActivity = activity;
        mGameId = gameId;
        mCallback = callback;
    }

    public void setProgress(Progress progress) {
        mProgress = progress;
    }

    public void execute() {
        if (mProgress != null) {
            mProgress.show();
        }
        // The Handler is bound to the main looper, so the posted result runs on the UI thread
        // whichever thread called execute.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on the worker thread; result must be final for the posted Runnable to
                // capture it.
                final DataStructure.StInfo<Data> result = runInBackground();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The progress is dismissed before the callback runs, and also when the
                        // callback is null.
                        if (mProgress != null) {
                            mProgress.dismiss();
                        }
                        onPostPerform(result, mCallback);
                    }
                });
            }
        }).start();
    }

    protected abstract Data performInBackground() throws ApiCallException;

    protected abstract DataStructure.StInfo<Data> runInBackground();

    protected abstract String getFetchUrlErrorReason(int errCode);

    protected abstract void initErrorReason();

    /**
     * 网络错误没有服务器给的原因时, 按错误码补上本地的提示
     */
    protected ApiError addLocalErrorMessage(ApiError error) {
        // A reason is filled in only when it is null or empty, so a reason the server sent is
        // kept.
        if (TextUtils.isEmpty(error.reason)) {
            error.reason = getFetchUrlErrorReason(error.code);
        }
        return error;
    }

    protected void onPostPerform(DataStructure.StInfo<Data> data, ServerApiCallback<Data> callback) {
        // With no callback, the result is dropped.
        if (callback == null) {
            return;
        }
        // On success only data is passed on; on failure code and error are passed on and data is
        // ignored.
        if (data.success) {
            callback.onSuccess(data.data);
        } else {
            callback.onFailure(data.code, data.error);
        }
    }
}
