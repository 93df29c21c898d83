/*
 * Keeps plug-ins in a LinkedHashMap keyed by name and forwards each lifecycle callback to them in
 * registration order. Every forwarding method loops over a snapshot taken from all(), so the set
 * and order of plug-ins stay fixed for that call.
 */
package com.netease.neox;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// Holds the plug-ins by name and hands each NeoXClient callback to every one of them.
public class PluginManager
{
    private final Map<String, IPlugin> m_plugins = new LinkedHashMap<String, IPlugin>();

    /**
     * A plug-in whose name matches a stored one replaces it. Because LinkedHashMap keeps insertion
     * order when a key is put again, the new plug-in takes the earlier one's place. A null name is
     * accepted as a key.
     */
    public void register(IPlugin plugin) {
        m_plugins.put(plugin.getName(), plugin);
    }

    /**
     * Returns null when no plug-in has this name.
     */
    public IPlugin getPlugin(String name) {
        return m_plugins.get(name);
    }

    /**
     * Because the values are copied, a plug-in that registers another inside a callback causes no
     * ConcurrentModificationException; the new plug-in first hears the next callback.
     */
    private List<IPlugin> all() {
        return new ArrayList<IPlugin>(m_plugins.values());
    }

    public void onCreate(Activity activity, Bundle savedInstance) {
        for (IPlugin p : all()) p.onCreate(activity, savedInstance);
    }

    public void onStart(Activity activity) {
        for (IPlugin p : all()) p.onStart(activity);
    }

    public void onRestart(Activity activity) {
        for (IPlugin p : all()) p.onRestart(activity);
    }

    public void onResume(Activity activity) {
        for (IPlugin p : all()) p.onResume(activity);
    }

    public void onPause(Activity activity) {
        for (IPlugin p : all()) p.onPause(activity);
    }

    public void onStop(Activity activity) {
        for (IPlugin p : all()) p.onStop(activity);
    }

    public void onDestroy(Activity activity) {
        for (IPlugin p : all()) p.onDestroy(activity);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (IPlugin p : all()) p.onActivityResult(activity, requestCode, resultCode, data);
    }

    public void onWindowFocusChanged(Activity activity, boolean hasFocus) {
        for (IPlugin p : all()) p.onWindowFocusChanged(activity, hasFocus);
    }

    public void onConfigurationChanged(Activity activity, Configuration config) {
        for (IPlugin p : all()) p.onConfigurationChanged(activity, config);
    }

    public void onNewIntent(Activity activity, Intent intent) {
        for (IPlugin p : all()) p.onNewIntent(activity, intent);
    }

    public void onSaveInstanceState(Activity activity, Bundle outState) {
        for (IPlugin p : all()) p.onSaveInstanceState(activity, outState);
    }

    public void onBackPressed(Activity activity) {
        for (IPlugin p : all()) p.onBackPressed(activity);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (IPlugin p : all()) p.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
