/*
 * Fetches the scan configuration and hands the parsed QrConfigResponse to the callback.
 */
package com.netease.mpay.oversea.scan.tasks;

import android.app.Activity;

import com.netease.mpay.oversea.scan.server.ServerApiCallback;
import com.netease.mpay.oversea.scan.server.modules.ApiCallException;
import com.netease.mpay.oversea.scan.server.modules.ServerApi;
import com.netease.mpay.oversea.scan.tasks.responses.QrConfigResponse;
import com.netease.mpay.oversea.scan.tasks.requests.QrConfigRequest;
import com.netease.mpay.oversea.scan.widgets.ProgressView;

/**
 * 拉取扫码配置
 */
public class QrConfigTask extends ServerApiTask<QrConfigResponse> {

    public QrConfigTask(Activity activity, String appId, ProgressView progress, ServerApiCallback<QrConfigResponse> callback) {
        super(activity, appId, callback);
        // The progress view is given to setProgress, which BaseApiTask.execute uses to show and
        // dismiss it around the request.
        setProgress(progress);
    }

    @Override
    protected QrConfigResponse performInBackground() throws ApiCallException {
        // Builds a ServerApi for this game id and fetches QrConfigRequest; a failure is thrown as
        // ApiCallException.
        ServerApi<QrConfigResponse> api = new ServerApi<>(mActivity, mGameId);
        return api.fetch(new QrConfigRequest());
    }
}
