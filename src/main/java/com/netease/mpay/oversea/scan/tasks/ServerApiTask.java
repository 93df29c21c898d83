/*
 * Base for server-call tasks that turns a subclass's performInBackground result into a success
 * record, or its ApiCallException into a failure record with a localized error. Transport error
 * codes are looked up in a per-instance table built by the constructor; unknown codes fall back to
 * the generic network message.
 */
package com.netease.mpay.oversea.scan.tasks;

import android.app.Activity;

import com.netease.mpay.oversea.scan.R;
import com.netease.mpay.oversea.scan.ScannerUtils;
import com.netease.mpay.oversea.scan.server.BaseApiTask;
import com.netease.mpay.oversea.scan.server.DataStructure;
import com.netease.mpay.oversea.scan.server.ServerApiCallback;
import com.netease.mpay.oversea.scan.server.modules.ApiCallException;
import com.netease.mpay.oversea.scan.server.modules.ApiError;
import com.netease.mpay.oversea.scan.server.modules.ServerApi;
import com.netease.mpay.oversea.scan.tools.Logging;

import java.util.HashMap;

public abstract class ServerApiTask<Data> extends BaseApiTask<Data> {

    private HashMap<Integer, Integer> mFetchUrlErrorReason;

    protected ServerApiTask(Activity activity, String gameId, ServerApiCallback callback) {
        super(activity, gameId, callback);
        initErrorReason();
    }

    protected Integer getFetchUrlErrorReasonId(int errCode) {
        // For example code 6 yields the missing-certificate message, while a code absent from the
        // table, such as 10, yields the generic one.
        Integer reasonId = mFetchUrlErrorReason.get(errCode);
        if (reasonId == null) {
            reasonId = R.string.netease_mpay_oversea__codescanner_network_err_others;
        }

        return reasonId;
    }

    @Override
    protected String getFetchUrlErrorReason(int errCode) {
        return ScannerUtils.getStringByLocale(mActivity, getFetchUrlErrorReasonId(errCode));
    }

    @Override
    protected DataStructure.StInfo<Data> runInBackground() {
        try {
            Data returned = performInBackground();
            return new DataStructure.StInfo<Data>().success(returned);
        } catch (ApiCallException e) {
            // error.code becomes 10002 for network exceptions and 10001 for all other API
            // exceptions, while the failure record keeps the exception's own errorCode, so the
            // record carries both values.
            int errorCode = 10001;
            if(e instanceof ApiCallException.ApiNetworkException){
                errorCode = 10002;
            }
            Logging.log("QA:errorCode=" + errorCode + ", reason:" + e.getError().reason);
            // The local message is added to the exception's error before its code is overwritten.
            ApiError error =addLocalErrorMessage(e.getError());
            error.code = errorCode;
            return new DataStructure.StInfo<Data>().fail(e.errorCode, error);
        }
    }

    @Override
    protected void initErrorReason() {
        // The lock is on ServerApi.class but the table is an instance field, so the null check
        // only stops a second build within the same task.
        synchronized (ServerApi.class) {
            if (mFetchUrlErrorReason != null) {
                return;
            }
            mFetchUrlErrorReason = new HashMap<Integer, Integer>();
            // Only codes 6 and 8 get certificate-specific messages; every other listed code maps
            // to the generic one, the same as the fallback.
            mFetchUrlErrorReason.put(4, R.string.netease_mpay_oversea__codescanner_network_err_others);
            mFetchUrlErrorReason.put(5, R.string.netease_mpay_oversea__codescanner_network_err_others);
            mFetchUrlErrorReason.put(2, R.string.netease_mpay_oversea__codescanner_network_err_others);
            mFetchUrlErrorReason.put(3, R.string.netease_mpay_oversea__codescanner_network_err_others);
            mFetchUrlErrorReason.put(1, R.string.netease_mpay_oversea__codescanner_network_err_others);
            mFetchUrlErrorReason.put(6, R.string.netease_mpay_oversea__codescanner_network_err_no_perr_certificate);
            mFetchUrlErrorReason.put(8, R.string.netease_mpay_oversea__codescanner_network_err_no_perr_certificate_date_error);
            mFetchUrlErrorReason.put(7, R.string.netease_mpay_oversea__codescanner_network_err_others);
            mFetchUrlErrorReason.put(9, R.string.netease_mpay_oversea__codescanner_network_err_others);
        }
    }
}
