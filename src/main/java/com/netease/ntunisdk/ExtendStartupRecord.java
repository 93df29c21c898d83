/*
 * Records app launch timings and hands them to SdkMgr as int props. onAttachBaseContext marks the
 * cold-start time, reads and clears a persisted first-run flag, and registers a process-wide
 * lifecycle observer. The observer's ON_START and ON_RESUME events, plus onRestart calls from
 * SdkExtend, set timestamps that onLifecycleResume turns into intervals. The first resume after
 * attach reports the cold-launch time. Later resumes report background-to-foreground time. Values
 * that arrive while SdkMgr is not yet available are buffered in unsetMap, then flushed by the next
 * setPropInt or rewrite call.
 */
package com.netease.ntunisdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.netease.ntunisdk.base.SdkMgr;

import java.util.HashMap;
import java.util.Map;

/**
 * 启动耗时记录 - 扩展<br>
 */
@SuppressWarnings("WeakerAccess")
public class ExtendStartupRecord {

    private static final String TAG = "ExtendStartupRecord";
    private static final String APP_TIME_INTERVAL_FIRST_LAUNCH_MS = "APP_TIME_INTERVAL_FIRST_LAUNCH_MS";
    private static final String APP_TIME_INTERVAL_CURRENT_LAUNCH_MS = "APP_TIME_INTERVAL_CURRENT_LAUNCH_MS";
    private static final String APP_TIME_INTERVAL_BG_TO_FG_MS = "APP_TIME_INTERVAL_BG_TO_FG_MS";
    private static final String KEY_IS_FIRST = "IS_FIRST";
    private static final String KEY_FIRST_MS = "FIRST_MS";
    /**
     * Opened in onAttachBaseContext. It keeps the first-run flag and the first launch's
     * attach-to-resume time, so both survive process restarts.
     */
    private static SharedPreferences sharedPreferences;
    /**
     * True only in the process run that found no stored IS_FIRST flag, because the flag is written
     * as false in the same call that reads it.
     */
    private static boolean isFirst;
    /**
     * Epoch-millisecond marks where zero means "nothing pending". attachTime is cleared after the
     * first resume. startTime and restartTime are cleared after each background-to-foreground
     * measurement.
     */
    private static long attachTime, restartTime, startTime;
    // props that could not be set yet because SdkMgr was not ready
    private static HashMap<String, Integer> unsetMap;
    
    /**
     * Must run before the lifecycle callbacks. It sets the cold-start mark, registers the observer
     * that later drives onLifecycleStart and onLifecycleResume, and creates unsetMap, which
     * setPropInt writes into when SdkMgr is absent.
     */
    static void onAttachBaseContext(Context context) {
        attachTime = System.currentTimeMillis();
        Log.i(TAG, "onAttachBaseContext, " + attachTime);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new ExtAppObserver());
        sharedPreferences = context.getSharedPreferences("ExtendStartupRecord", Context.MODE_PRIVATE);
        // Reading the flag and immediately storing false means only the first run with no stored
        // value ever sees true.
        isFirst = sharedPreferences.getBoolean(KEY_IS_FIRST, true);
        sharedPreferences.edit().putBoolean(KEY_IS_FIRST, false).apply();
        unsetMap = new HashMap<>();
        Log.i(TAG, "onAttachBaseContext-end, " + (System.currentTimeMillis() - attachTime));
    }

    /**
     * Flushes any buffered entries before sending the new value, so older values reach SdkMgr
     * first. When SdkMgr is absent the value is buffered instead, and a later put with the same
     * key replaces the earlier value.
     */
    static void setPropInt(String key, int value) {
        if (null != SdkMgr.getInst()) {
            if (null != unsetMap && !unsetMap.isEmpty()) {
                for (Map.Entry<String, Integer> entry : unsetMap.entrySet()) {
                    SdkMgr.getInst().setPropInt(entry.getKey(), entry.getValue());
                }
                unsetMap.clear();
            }
            SdkMgr.getInst().setPropInt(key, value);
        } else {
            Log.e(TAG, "null == SdkMgr.getInst()");
            unsetMap.put(key, value);
        }
    }

    /**
     * Flushes the buffer without adding a value. SdkExtend calls this on each resume, so buffered
     * timings reach SdkMgr even if no further setPropInt call happens.
     */
    static void rewrite() {
        if (null != unsetMap && !unsetMap.isEmpty()) {
            for (Map.Entry<String, Integer> entry : unsetMap.entrySet()) {
                SdkMgr.getInst().setPropInt(entry.getKey(), entry.getValue());
            }
            unsetMap.clear();
        }
    }

    static void onLifecycleResume () {
        long time = System.currentTimeMillis();
        Log.i(TAG, "onLifecycleResume, " + time);
        // Only the first resume after onAttachBaseContext finds attachTime set. Clearing it here
        // sends every later resume into the background-to-foreground branch.
        if (0 < attachTime) {
            // Clamped to at least 1 so a reported interval is never zero or negative. For example,
            // attach at 5000 and resume at 5800 gives 800.
            long delta = Math.max(1, time - attachTime);
            attachTime = 0;
            // On a first run the measured interval is stored as the first-launch time. On later
            // runs the stored value is reported again, or 0 if none was ever stored.
            if (isFirst) {
                Log.i(TAG, delta + " | 0");
                sharedPreferences.edit().putLong(KEY_FIRST_MS, delta).apply();
                setPropInt(APP_TIME_INTERVAL_FIRST_LAUNCH_MS, (int)delta);
            } else {
                Log.i(TAG, delta + " | 1");
                setPropInt(APP_TIME_INTERVAL_FIRST_LAUNCH_MS, (int)sharedPreferences.getLong(KEY_FIRST_MS, 0));
            }
            setPropInt(APP_TIME_INTERVAL_CURRENT_LAUNCH_MS, (int)delta);
        } else if (0 < restartTime || 0 < startTime) {
            // Uses the restart mark when it is set and not later than the start mark, otherwise
            // the start mark. For example, restart 1000, start 1050 and resume 1300 give 300.
            long backToFgTime = (0 < restartTime &&  restartTime <= startTime) ? restartTime : startTime;
            long delta = Math.max(1, time - backToFgTime);
            // Both marks are cleared, so a resume without a new start or restart reports nothing.
            startTime = 0;
            restartTime = 0;
            Log.i(TAG, delta + " | 2");
            setPropInt(APP_TIME_INTERVAL_BG_TO_FG_MS, (int)delta);
        }
    }

    static void onLifecycleStart() {
        startTime = System.currentTimeMillis();
    	Log.i(TAG, "onLifecycleStart, " + startTime);
    }

    static void onRestart() {
        restartTime = System.currentTimeMillis();
        Log.i(TAG, "onRestart, " + restartTime);
    }

    /**
     * Registered process-wide by onAttachBaseContext. Only the ON_START and ON_RESUME handlers do
     * work; the other handlers have empty bodies.
     */
    static private class ExtAppObserver implements LifecycleObserver {

        @OnLifecycleEvent(Lifecycle.Event.ON_ANY)
        private void onAny() { }

        @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
        private void onCreate() { }

        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        private void onDestroy() { }

        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        private void onStart() {
            Log.i(TAG, "ON_START, " + System.currentTimeMillis());
            onLifecycleStart();
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
        private void onResume() {
            Log.i(TAG, "ON_RESUME, " + System.currentTimeMillis());
            onLifecycleResume();
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        private void onPause() { }

        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        private void onStop() { }
    }
}
