/*
 * A plug-in keyed by getName receives each Activity lifecycle and input callback together with the
 * Activity. The exception is onRequestPermissionsResult, which gets only the request code, the
 * permissions and the results.
 */
package com.netease.neox;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

public interface IPlugin
{
    /**
     * The key under which PluginManager stores the plug-in; registering another plug-in with the
     * same name replaces it.
     */
    String getName();

    void onCreate(Activity activity, Bundle savedInstance);
    void onStart(Activity activity);
    void onRestart(Activity activity);
    void onResume(Activity activity);
    void onPause(Activity activity);
    void onStop(Activity activity);
    void onDestroy(Activity activity);
    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent resultData);
    void onWindowFocusChanged(Activity activity, boolean hasFocus);
    void onConfigurationChanged(Activity activity, Configuration newConfig);
    void onNewIntent(Activity activity, Intent newIntent);
    void onSaveInstanceState(Activity activity, Bundle outState);
    void onBackPressed(Activity activity);
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
