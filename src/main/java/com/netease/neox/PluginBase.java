/*
 * Gives every IPlugin callback an empty body. A plug-in extends this class, supplies getName
 * (which stays abstract) and overrides only the callbacks it uses.
 */
package com.netease.neox;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

public abstract class PluginBase implements IPlugin
{
    public void onCreate(Activity activity, Bundle savedInstance) {}
    public void onStart(Activity activity) {}
    public void onRestart(Activity activity) {}
    public void onResume(Activity activity) {}
    public void onPause(Activity activity) {}
    public void onStop(Activity activity) {}
    public void onDestroy(Activity activity) {}
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent resultData) {}
    public void onWindowFocusChanged(Activity activity, boolean hasFocus) {}
    public void onConfigurationChanged(Activity activity, Configuration newConfig) {}
    public void onNewIntent(Activity activity, Intent newIntent) {}
    public void onSaveInstanceState(Activity activity, Bundle outState) {}
    public void onBackPressed(Activity activity) {}
    /**
     * This callback gets no Activity, so a plug-in that needs one here must keep it from an
     * earlier callback such as onCreate.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {}
}
