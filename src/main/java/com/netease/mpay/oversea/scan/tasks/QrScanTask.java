/*
 * Background task that requests the information behind a scanned QR URL and yields a
 * QrScanResponse; performInBackground wraps the URL in a QrScanRequest and fetches it through
 * ServerApi, with results and errors handled by ServerApiTask.
 */
package com.netease.mpay.oversea.scan.tasks;

import android.app.Activity;

import com.netease.mpay.oversea.scan.Consts;
import com.netease.mpay.oversea.scan.server.DataStructure;
import com.netease.mpay.oversea.scan.server.ServerApiCallback;
import com.netease.mpay.oversea.scan.server.modules.ApiCallException;
import com.netease.mpay.oversea.scan.server.modules.ServerApi;
import com.netease.mpay.oversea.scan.tasks.responses.QrScanResponse;
import com.netease.mpay.oversea.scan.tasks.requests.QrScanRequest;
import com.netease.mpay.oversea.scan.widgets.ProgressView;

/**
 * 扫码端请求二维码信息的操作
 */
public class QrScanTask extends ServerApiTask<QrScanResponse> {

    private String url;

    public QrScanTask(Activity activity, String url, ProgressView progress, ServerApiCallback<QrScanResponse> callback) {
        // The game id passed on is whatever Consts.APP_ID holds when the task is created.
        super(activity, Consts.APP_ID, callback);
        this.url = url;
        setProgress(progress);
    }

    @Override
    protected QrScanResponse performInBackground() throws ApiCallException {
        ServerApi<QrScanResponse> api = new ServerApi<>(mActivity, mGameId);
        return api.fetch(new QrScanRequest(url));
    }

    @Override
    protected void onPostPerform(DataStructure.StInfo<QrScanResponse> data, ServerApiCallback<QrScanResponse> callback) {
        // Only delegates, so results reach the callback exactly as the base class delivers them.
        super.onPostPerform(data, callback);
    }
}
