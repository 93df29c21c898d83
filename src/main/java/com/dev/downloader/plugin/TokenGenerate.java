/*
 * Signs outgoing requests with a token generator, keeping one generator per key so that each key's
 * generator is created once and reused.
 */
package com.dev.downloader.plugin;

import com.dev.downloader.constant.PluginState;
import com.dev.downloader.utils.LogUtil;
import com.dev.otg.TokenGenerator;
import okhttp3.Request;

import java.util.HashMap;

public class TokenGenerate extends Plugin {

    private HashMap<String, Object> map;

    @Override
    protected void check() {
        try {
            // Only checks that the generator class can be loaded; any failure marks the plugin
            // NotReady.
            Class.forName("com.dev.otg.TokenGenerator");
            state = PluginState.Ready;
        } catch (Throwable e) {
            LogUtil.i("Messenger", "check: " + e);
            state = PluginState.NotReady;
        }
    }

    public Request generate(Request request, String key) {
        // The cache is created on the first generate() call, not at construction.
        if (null == map) {
            map = new HashMap<>();
        }

        Object obj = map.get(key);
        if (obj == null) {
            obj = TokenGenerator.newInstance(key);

            map.put(key, obj);
        }

        return ((TokenGenerator) obj).generate(request);
    }
}
