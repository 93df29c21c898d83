// Stand-in for the native NeoX engine: the native methods of the NeoX host classes.
package engine;

import android.view.MotionEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Routes each native call of three NeoX host classes to EngineCalls.record.
 */
public class ShadowNeoXNatives {
    @Implements(className = "com.netease.neox.NXLog", isInAndroidSdk = false)
    public static class ShadowNXLog {
        @Implementation protected static void NativeLogError(String message) { EngineCalls.record("NativeLogError", message); }
        @Implementation protected static void NativeLogWarning(String message) { EngineCalls.record("NativeLogWarning", message); }
        @Implementation protected static void NativeLog(int level, String message) { EngineCalls.record("NativeLog", level, message); }
    }

    @Implements(className = "com.netease.neox.NeoXClient", isInAndroidSdk = false)
    public static class ShadowNeoXClient extends ShadowNativeActivity {
        @Implementation protected static void NativeOnResume() { EngineCalls.record("NativeOnResume"); }
    }

    @Implements(className = "com.netease.neox.NativeInterface", isInAndroidSdk = false)
    public static class ShadowNativeInterface {
        @Implementation protected static void Dummy() { EngineCalls.record("Dummy"); }
        /**
         * Only the event's action code is recorded; coordinates and other fields are dropped.
         */
        @Implementation protected static void NativeOnMotionEvent(MotionEvent event) { EngineCalls.record("NativeOnMotionEvent", event.getAction()); }
        @Implementation protected static void NativeOnInputFinish(String text, boolean confirm) { EngineCalls.record("NativeOnInputFinish", text, confirm); }
    }
}
