// Stand-in for androidx.lifecycle (not served here): the lifecycle of the whole process, the one of the
// running Application. It moves as the process's activities do: ON_START when the first one starts,
// ON_RESUME when the first one resumes, ON_PAUSE and ON_STOP when the last one pauses and stops.
package androidx.lifecycle;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.os.Bundle;

public class ProcessLifecycleOwner {

    private static ProcessLifecycleOwner sInstance;

    private final Application mApplication;
    private final Lifecycle mRegistry = new Lifecycle();
    private int mStartedCounter;
    private int mResumedCounter;

    public static synchronized ProcessLifecycleOwner get() {
        Application application = ActivityThread.currentApplication();
        if (sInstance == null || sInstance.mApplication != application) {
            sInstance = new ProcessLifecycleOwner(application);
        }
        return sInstance;
    }

    public Lifecycle getLifecycle() {
        return mRegistry;
    }

    private ProcessLifecycleOwner(Application application) {
        mApplication = application;
        if (application == null) {
            return;
        }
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
