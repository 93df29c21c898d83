package com.netease.neox;

import android.view.MotionEvent;

// Calls into the engine (libclient.so, loaded by NativeActivity); this class loads no library itself.
public class NativeInterface
{
    public static native void Dummy();
    public static native void NativeOnMotionEvent(MotionEvent event);
    public static native void NativeOnInputFinish(String text, boolean confirm);
}
