package com.netease.ntunisdk;

import android.app.Application;
import android.content.Context;

/**
 * 应用的 Application：attachBaseContext 时开始启动耗时记录
 */
public class ExtendApplication extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        ExtendStartupRecord.onAttachBaseContext(base);
    }
}
