// Stand-in for the native NeoX engine: the native methods of the plug-ins, the CC player and the
// cocos2dx text overlay, each call printed and recorded in EngineCalls.
package engine;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Routes every native call of five host classes to EngineCalls.record, which prints and keeps one
 * text line per call; nothing is returned or stored elsewhere.
 */
public class ShadowPluginNatives {
    @Implements(className = "com.netease.neox.PluginCrashHunter", isInAndroidSdk = false)
    public static class ShadowPluginCrashHunter {
        @Implementation protected static void NativeOnJavaCrash() { EngineCalls.record("NativeOnJavaCrash"); }
        @Implementation protected static void NativeOnPrePost(String path, boolean lastTimeCrashed) { EngineCalls.record("NativeOnPrePost", path, lastTimeCrashed); }
    }

    @Implements(className = "com.netease.neox.PluginNGPush", isInAndroidSdk = false)
    public static class ShadowPluginNGPush {
        @Implementation public static void NativeOnBind(boolean succ_or_fail) { EngineCalls.record("NativeOnBind", succ_or_fail); }
        @Implementation public static void NativeOnUnbind(boolean succ_or_fail) { EngineCalls.record("NativeOnUnbind", succ_or_fail); }
        @Implementation public static void NativeOnNotification(String title, String text) { EngineCalls.record("NativeOnNotification", title, text); }
        @Implementation public static void NativeOnTokenInfo(String token) { EngineCalls.record("NativeOnTokenInfo", token); }
    }

    @Implements(className = "com.netease.neox.PluginEnvSDK", isInAndroidSdk = false)
    public static class ShadowPluginEnvSDK {
        @Implementation protected static void NativeOnReviewNickName(int callback_id, String result) { EngineCalls.record("NativeOnReviewNickName", callback_id, result); }
        @Implementation protected static void NativeOnReviewWords(int callback_id, String result) { EngineCalls.record("NativeOnReviewWords", callback_id, result); }
    }

    @Implements(className = "com.netease.neox.CCPlayer", isInAndroidSdk = false)
    public static class ShadowCCPlayer {
        /**
         * The String[] counts as an Object[] inside EngineCalls.record, so its elements are
         * printed through Arrays.toString rather than as an array reference.
         */
        @Implementation public static void nativeOnGetVbrList(long handle, String cur_vbr, String[] vbr_list) { EngineCalls.record("nativeOnGetVbrList", handle, cur_vbr, vbr_list); }
        @Implementation public static void nativeOnError(long handle) { EngineCalls.record("nativeOnError", handle); }
        /**
         * Only the handle and width are recorded; the three frame buffers, line sizes and pixel
         * strides are ignored, so frame contents never reach EngineCalls.
         */
        @Implementation public static void nativeOnBufferUpdate(long handle, ByteBuffer frame0, int lineSize0, ByteBuffer frame1, int lineSize1,
                ByteBuffer frame2, int lineSize2, int pixelStride0, int pixelStride1, int pixelStride2, int width) {
            EngineCalls.record("nativeOnBufferUpdate", handle, width);
        }
        @Implementation public static void nativeOnVideoReady(long handle, int width, int height) { EngineCalls.record("nativeOnVideoReady", handle, width, height); }
        @Implementation public static void nativeOnVideoComplete(long handle) { EngineCalls.record("nativeOnVideoComplete", handle); }
        @Implementation public static void nativeOnReportStat(long handle, String stat) { EngineCalls.record("nativeOnReportStat", handle, stat); }
        @Implementation public static void nativeOnSeekComplete(long handle) { EngineCalls.record("nativeOnSeekComplete", handle); }
        @Implementation public static void nativeOnFreeFlow(long handle, boolean isFreeFlow) { EngineCalls.record("nativeOnFreeFlow", handle, isFreeFlow); }
        @Implementation public static void nativeOnBufferingUpdate(long handle, int percent) { EngineCalls.record("nativeOnBufferingUpdate", handle, percent); }
    }

    @Implements(className = "org.cocos2dx.lib.StzbInputView", isInAndroidSdk = false)
    public static class ShadowStzbInputView {
        @Implementation protected static void onTextInsert(String text) { EngineCalls.record("onTextInsert", text); }
        @Implementation protected static void onTextSend() { EngineCalls.record("onTextSend"); }
        @Implementation protected static void onTextChange(String text) { EngineCalls.record("onTextChange", text); }
        @Implementation protected static void onKeyboardShow(int height, int delta) { EngineCalls.record("onKeyboardShow", height, delta); }
        @Implementation protected static void onKeyboardHide(int delta) { EngineCalls.record("onKeyboardHide", delta); }
        @Implementation protected static void onViewDestroy() { EngineCalls.record("onViewDestroy"); }
    }
}
