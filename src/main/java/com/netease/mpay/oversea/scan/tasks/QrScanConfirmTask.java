/*
 * Background task that sends a scan's confirm data to a server-supplied URL and returns the reply
 * as a StringResponse. The constructors only store their arguments; performInBackground builds a
 * QrScanConfirmRequest from them and fetches it with ServerApi, and ServerApiTask turns the
 * outcome into the callback's success or failure.
 */
package com.netease.mpay.oversea.scan.tasks;

import android.app.Activity;

import com.netease.mpay.oversea.scan.Consts;
import com.netease.mpay.oversea.scan.server.ServerApiCallback;
import com.netease.mpay.oversea.scan.server.modules.ApiCallException;
import com.netease.mpay.oversea.scan.server.modules.ServerApi;
import com.netease.mpay.oversea.scan.server.modules.response.StringResponse;
import com.netease.mpay.oversea.scan.tasks.requests.QrScanConfirmRequest;
import com.netease.mpay.oversea.scan.widgets.Progress;

/**
 * 扫描系统内，调用的认证操作
 */
public class QrScanConfirmTask extends ServerApiTask<StringResponse> {
    private String uuid;
    private String url; //完成支付后调用的接口地址
    private String confirmData;
    private boolean isRemember;

    public QrScanConfirmTask(Activity activity, String uuid, String url, String confirmData, ServerApiCallback<StringResponse> callback) {
        // The short form, used by CodeScannerApi.confirmPay, sends isRemember as false and shows
        // no progress.
        this(activity, uuid, url, confirmData, false, null,callback);
    }

    public QrScanConfirmTask(Activity activity, String uuid, String url, String confirmData, boolean isRemember, Progress progress,ServerApiCallback<StringResponse> callback) {
        // Consts.APP_ID is read here, at construction, and becomes mGameId for the fetch.
        super(activity, Consts.APP_ID, callback);
        this.uuid = uuid;
        this.url = url;
        this.confirmData = confirmData;
        this.isRemember = isRemember;

        setProgress(progress);
    }

    @Override
    protected StringResponse performInBackground() throws ApiCallException {
        ServerApi<StringResponse> api = new ServerApi<>(mActivity, mGameId);
        return api.fetch(new QrScanConfirmRequest(uuid, url, confirmData, isRemember));
    }
}
