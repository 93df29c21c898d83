/*
 * Fires a one-shot timeout for one proxied request. Once mTime milliseconds pass after start, it
 * reports code 3 to the callback and has NetProxyManager forget the id. stop, called when the
 * reply arrives, sets the same flag that the task must flip from false, so the task does nothing
 * once stop has run.
 */
package com.netease.unisdk.netproxy;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class RequestTimer {

    private Timer mTimer;
    private String mRpcid;
    private int mTime;
    private NetProxyCallback mCallback;
    private volatile AtomicBoolean mIsTimeOut = new AtomicBoolean(false);

    public RequestTimer(String rpcid, int time, NetProxyCallback callback) {
        mTimer = new Timer();
        mRpcid = rpcid;
        mTime = time;
        mCallback = callback;
    }

    public void start() {
        mTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                if (!mIsTimeOut.compareAndSet(false, true)) {
                    return;
                }
                mTimer.cancel();
                timeOutCallBack();
            }
        },  mTime);
    }

    private void timeOutCallBack() {
        mCallback.onResult(3, null, null);
        NetProxyManager.getInstance().removeCallback(mRpcid);
    }

    public void stop() {
        try {
            mIsTimeOut.set(true);
            mTimer.cancel();
        }catch (Exception e){}

    }
}
