// Stand-in for the crash-hunter SDK: called when an uncaught Java exception is caught.
package com.netease.androidcrashhandler.javacrash;

public interface JavaCrashCallBack {
    void crashCallBack(Throwable e);
}
