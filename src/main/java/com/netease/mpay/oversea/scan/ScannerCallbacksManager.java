/*
 * A process-wide singleton that stores callbacks and options under integer ids, so that only an
 * int has to be put in an Intent. Callbacks and options are kept in separate maps but share one
 * counter.
 */
package com.netease.mpay.oversea.scan;

import java.util.HashMap;

/**
 * 保存回调和选项, 以 id 经 Intent 传给扫码界面; id 为 0 表示没有
 */
public class ScannerCallbacksManager {

    private static ScannerCallbacksManager sInstance;

    /**
     * Ids start at 1 because 0 is returned for a null argument. Since both maps use this one
     * counter, a callback id never equals an options id.
     */
    private int mNextId = 1;
    private final HashMap<Integer, ScannerCallback> mCallbacks = new HashMap<>();
    private final HashMap<Integer, ScannerOptions> mOptions = new HashMap<>();

    public static synchronized ScannerCallbacksManager getInstance() {
        if (sInstance == null) {
            sInstance = new ScannerCallbacksManager();
        }
        return sInstance;
    }

    public synchronized int enqueue(ScannerCallback callback) {
        if (callback == null) {
            return 0;
        }
        mCallbacks.put(mNextId, callback);
        // Post-increment returns the id just used: the first call stores at 1, returns 1 and
        // leaves the counter at 2.
        return mNextId++;
    }

    public synchronized int enqueue(ScannerOptions options) {
        if (options == null) {
            return 0;
        }
        mOptions.put(mNextId, options);
        return mNextId++;
    }

    /**
     * Looks up without removing, so the same id can be read any number of times; unknown ids give
     * null.
     */
    public synchronized ScannerCallback peek(int id) {
        return mCallbacks.get(id);
    }

    public synchronized ScannerOptions peekOptions(int id) {
        return mOptions.get(id);
    }
}
