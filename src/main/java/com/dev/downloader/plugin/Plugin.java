package com.dev.downloader.plugin;

import com.dev.downloader.constant.PluginState;

/**
 * An optional outside part: checked once, used only when ready.
 */
public abstract class Plugin {
    protected PluginState state = null;

    protected abstract void check();

    public boolean ready() {
        if (null == state) {
            check();
        }
        return PluginState.Ready == state;
    }
}
