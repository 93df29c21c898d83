/*
 * Throttles one item task's download by sleeping on the calling thread whenever the rate since the
 * last sample exceeds the global net limit. regulate receives the running byte count and keeps the
 * previous sample in bytes and timeMark. The sleep is multiplied by the number of running calls on
 * the shared HTTP client's dispatcher.
 */
package com.dev.downloader.model;

import com.dev.downloader.DownloadClient;
import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.task.ItemTask;
import com.dev.downloader.utils.LogUtil;
import okhttp3.Dispatcher;

public class SpeedRegulator {

    private static final String TAG = "SpeedRegulator";

    private final ItemTask ref;
    public long bytes;
    public long timeMark;

    private static Dispatcher dispatcher;

    public SpeedRegulator(ItemTask pref) {
        ref = pref;
    }

    public void regulate(long currentBytes) {

        if (12 == ref.state || ErrorState.Cancel == ref.finishState) {
            return;
        }

        if (0 >= GlobalOptions.netlimit) {
            return;
        }

        if (ref.downFile.isListType()) {
            return;
        }

        // Narrows the file's own limit to the global one, or adopts the global one when the file
        // has none.
        ref.downFile.base.netlimit = ref.downFile.base.netlimit <= 0 ? GlobalOptions.netlimit
                : Math.min(ref.downFile.base.netlimit, GlobalOptions.netlimit);

        long lasttime = timeMark;
        long now = System.currentTimeMillis();
        // The first call, or a call with no earlier bytes, only records the baseline below.
        if (0 < lasttime && 0 < bytes) {
            long amount = currentBytes - bytes;
            long period = now - lasttime;
            if (amount > 0 && period > 0) {

                // Rate is in netlimit's unit per second. For example, 200000 bytes in 100 ms is
                // 2000000 per second; with a limit of 1000000, targetPeriod is 200 ms, so the
                // sleep is 100 ms times the running calls, which is 300 ms for 3 calls.
                double spd = 1000 * 1d * amount / period;
                if (spd > GlobalOptions.netlimit) {

                    double targetPeriod = 1000 * 1d * amount / GlobalOptions.netlimit;

                    // the delay is scaled by the number of concurrently running calls
                    long toSleep = (long) Math.ceil(targetPeriod - period);
                    toSleep = Math.max(1, toSleep) * getRunningThreadCnt();

                    if (toSleep > 0) {
                        LogUtil.i(TAG, "speed limit, delay: " + toSleep + "ms");
                        try {
                            Thread.sleep(toSleep);
                        } catch (Throwable e) {
                            LogUtil.e(TAG, e + "");
                        }
                    }
                }

                // The sample is taken after sleeping, so the sleep is not counted in the next
                // interval; when amount or period is not positive, the old sample is kept.
                timeMark = System.currentTimeMillis();
                bytes = currentBytes;
            }
            return;
        }

        timeMark = now;
        bytes = currentBytes;
    }

    /**
     * The dispatcher is looked up once and cached; if the lookup or the count fails, 1 is used so
     * the sleep is not scaled.
     */
    static int getRunningThreadCnt() {
        int count;

        try {
            if (null == dispatcher) {
                dispatcher = DownloadClient.getClient(null).dispatcher();
            }
            count = dispatcher.runningCallsCount();
        } catch (Throwable e) {
            LogUtil.w(TAG, e + "");
            count = 1;
        }

        return count;
    }
}
