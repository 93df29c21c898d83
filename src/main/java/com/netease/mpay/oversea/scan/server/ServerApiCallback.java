/*
 * Receives a request's outcome on the UI thread: the parsed data, or a code and an error.
 */
package com.netease.mpay.oversea.scan.server;

import com.netease.mpay.oversea.scan.server.modules.ApiError;

public interface ServerApiCallback<Data> {
    void onSuccess(Data result);

    void onFailure(int code, ApiError error);
}
