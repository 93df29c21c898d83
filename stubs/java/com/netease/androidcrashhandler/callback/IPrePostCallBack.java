// Stand-in for the crash-hunter SDK: called before the crash reports are uploaded.
package com.netease.androidcrashhandler.callback;

public interface IPrePostCallBack {
    void prePostHandle();
}
