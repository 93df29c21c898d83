// Stand-in for the crash-hunter SDK: holds the address its crash server is reached at.
package com.netease.androidcrashhandler.init;

public class InitProxy {
    private static final InitProxy sInstance = new InitProxy();
    private String mUploadUrl;

    public static InitProxy getInstance() {
        return sInstance;
    }

    public String getUploadUrl() {
        return mUploadUrl;
    }

    public void setUploadUrl(String url) {
        mUploadUrl = url;
    }
}
