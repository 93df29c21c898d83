package com.dev.downloader.plugin;

import com.dev.downloader.constant.PluginState;
import com.dev.downloader.utils.LogUtil;

/**
 * An outside channel that could carry the reports instead of the download client. No such channel ships
 * with this client, so it is never ready and the reports go over HTTP.
 */
public class Messenger extends Plugin {
    private static final Messenger instance = new Messenger();

    public static Messenger getInstance() {
        return instance;
    }

    @Override
    protected void check() {
        state = PluginState.NotReady;
    }

    public void action(String url, String json) {
        LogUtil.w("Messenger", "no messenger channel for " + url);
    }
}
