package com.netease.neox;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

// The engine's view: NativeActivity draws the game into the window; this plug-in keeps that window on.
public class PluginNeoXView extends PluginBase
{
    @Override
    public String getName() { return "neoxview"; }

    @Override
    public void onCreate(Activity activity, Bundle savedInstance) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
