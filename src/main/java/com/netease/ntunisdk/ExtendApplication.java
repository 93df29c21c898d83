/*
 * As soon as a base context is attached, before onCreate, this passes it to ExtendStartupRecord.
 * In onCreate, after the framework's own setup, it initialises the single ModulesManager instance.
 */
package com.netease.ntunisdk;

import android.app.Application;
import android.content.Context;

import com.netease.ntunisdk.modules.api.ModulesManager;

/**
 * 应用的 Application：attachBaseContext 时开始启动耗时记录，onCreate 时初始化模块管理
 */
public class ExtendApplication extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        ExtendStartupRecord.onAttachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ModulesManager.getInst().init(this);
    }
}
