/*
 * Single-method callback that receives one result of type T from an Api call.
 */
package com.netease.ntunisdk.google;

public interface CallBack<T> {
    void onFinish(T result);
}
