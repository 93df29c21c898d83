// Stand-in for androidx.lifecycle's ProcessLifecycleOwner (lifecycle-process, served only as an AAR, and
// started by a content provider that Robolectric does not run): the lifecycle of the whole process, the one
// of the running Application. It moves as the process's activities do: ON_START when the first one starts,
// ON_RESUME when the first one resumes, ON_PAUSE and ON_STOP when the last one pauses and stops. Each event
// reaches the observers through lifecycle-common's own dispatch (Lifecycling).
package androidx.lifecycle;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class ProcessLifecycleOwner implements LifecycleOwner {

    private static ProcessLifecycleOwner sInstance;

    private final Application mApplication;
    private final Registry mRegistry = new Registry();
    private int mStartedCounter;
    private int mResumedCounter;

    public static synchronized ProcessLifecycleOwner get() {
        Application application = ActivityThread.currentApplication();
        if (sInstance == null || sInstance.mApplication != application) {
            sInstance = new ProcessLifecycleOwner(application);
        }
        return sInstance;
    }

    @Override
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

    private class Registry extends Lifecycle {
        private final Map<LifecycleObserver, LifecycleEventObserver> mObservers = new LinkedHashMap<>();
        private State mState = State.INITIALIZED;

        @Override
        public synchronized void addObserver(LifecycleObserver observer) {
            mObservers.put(observer, Lifecycling.lifecycleEventObserver(observer));
        }

        @Override
        public synchronized void removeObserver(LifecycleObserver observer) {
            mObservers.remove(observer);
        }

        @Override
        public synchronized State getCurrentState() {
            return mState;
        }

        synchronized void handleLifecycleEvent(Event event) {
            mState = event.getTargetState();
            for (LifecycleEventObserver observer : new ArrayList<>(mObservers.values())) {
                observer.onStateChanged(ProcessLifecycleOwner.this, event);
            }
        }
    }
}
