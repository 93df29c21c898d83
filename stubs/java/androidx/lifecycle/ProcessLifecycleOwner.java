// Stand-in for androidx.lifecycle (not served here): the lifecycle of the whole process. Started with
// the process by ProcessLifecycleOwnerInitializer, it moves as the process's activities do: ON_START when
// the first one starts, ON_RESUME when the first one resumes, ON_PAUSE and ON_STOP when the last one
// pauses and stops.
package androidx.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

public class ProcessLifecycleOwner {

    private static final ProcessLifecycleOwner sInstance = new ProcessLifecycleOwner();

    private final Lifecycle mRegistry = new Lifecycle();
    private int mStartedCounter;
    private int mResumedCounter;

    public static ProcessLifecycleOwner get() {
        return sInstance;
    }

    public Lifecycle getLifecycle() {
        return mRegistry;
    }

    static void init(Context context) {
        sInstance.attach((Application) context.getApplicationContext());
    }

    private void attach(Application application) {
        mStartedCounter = 0;
        mResumedCounter = 0;
        mRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

            @Override
            public void onActivityStarted(Activity activity) {
                if (++mStartedCounter == 1) {
                    mRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START);
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                if (++mResumedCounter == 1) {
                    mRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                if (--mResumedCounter == 0) {
                    mRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                if (--mStartedCounter == 0) {
                    mRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

            @Override
            public void onActivityDestroyed(Activity activity) { }
        });
    }
}
