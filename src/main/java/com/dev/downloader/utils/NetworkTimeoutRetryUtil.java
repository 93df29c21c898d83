package com.dev.downloader.utils;

import android.net.ConnectivityManager;

import com.dev.downloader.model.BaseModel;
import com.dev.downloader.task.ItemTask;
import com.dev.downloader.thread.Worker;

/**
 * Tasks whose link broke wait here (up to the job's [network_timeout]) for the network to come back.
 */
public class NetworkTimeoutRetryUtil {
    private static final NetworkTimeoutRetryUtil instance = new NetworkTimeoutRetryUtil();
    private final Object lock = new Object();
    private volatile boolean lostNotified = false;

    public static NetworkTimeoutRetryUtil getInstance() {
        return instance;
    }

    /** the network is available again: wake the waiting tasks. */
    public void delayNetworkCheck(ConnectivityManager manager) {
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    /** true when the network is (back) within the job's network timeout. */
    public boolean poll(BaseModel base) {
        long end = System.currentTimeMillis() + base.networkTimeout;
        synchronized (lock) {
            while (!ConnectivityUtil.isNetworkAvailable(base)) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                try {
                    lock.wait(Math.min(1000, left));
                } catch (InterruptedException e) {
                    return false;
                }
            }
        }
        return true;
    }

    /** a job ended: the next loss is told again. */
    public void recover(boolean reset) {
        if (reset) {
            lostNotified = false;
        }
    }

    /** tells the task's job once that the network is lost. */
    public static void onDelayNetworkCheckAndCallback(ItemTask task) {
        if (!ConnectivityUtil.isNetworkAvailable(task.downFile.base) && !instance.lostNotified) {
            instance.lostNotified = true;
            if (null != task.groupReport) {
                task.groupReport.network_lost = 1;
            }
            Worker.getWorkerInstance().onNetworkLost(task);
        }
    }
}
