/*
 * Measures download throughput per domain for patch-type group tasks and logs hosts whose speed
 * falls below configured limits. init registers LoggerCallback on the logger worker, and start
 * schedules a -400 message after SlowCDNTime. Each -400 sums speeds from finished records and
 * in-progress ones, keeps a short history of peaks, checks every config's host units, resets the
 * window and reschedules itself with the same delay. stop cancels the pending -400 and posts -401,
 * which only resets. The static maps are read and changed through synchronized static methods, so
 * speed queries from check see a consistent state.
 */
package com.dev.downloader.model;

import android.os.Handler;
import android.os.Message;

import com.dev.downloader.task.GroupTask;
import com.dev.downloader.task.ItemTask;
import com.dev.downloader.thread.Worker;
import com.dev.downloader.utils.LogUtil;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

public class SpeedStatistics {

    private static final String TAG = SpeedStatistics.class.getSimpleName();

    /**
     * Starting is refused when the average known file size is under 4 MiB (4,194,304 bytes).
     */
    private static final int THRESHOLD = 4 * 1024 * 1024;
    /**
     * Number of periods kept in maxSpeedHistory; a peak is reported only once three periods have
     * been recorded.
     */
    private static final int MAX_QUEUE = 3;
    private static boolean init;
    /**
     * Finished transfers merged per domain for the current window; emptied by reset.
     */
    private static HashMap<String, StatisticsRecord> records;
    /**
     * Transfers still running, per domain: added by register and removed by update or
     * checkIngTasks.
     */
    private static HashMap<String, HashSet<SpeedRecord>> ingRecords;
    private static Queue<Long> maxSpeedHistory;

    /**
     * Later calls return early, so the callback is registered on the logger worker once.
     */
    public static void init() {
        if (init) {
            return;
        }
        init = true;

        Worker inst = Worker.getLoggerInstance();

        Worker.registerCallback(inst, new LoggerCallback());
    }

    /**
     * Missing config, a missing removable section or anything under 10 s gives 10000 ms: 5000
     * becomes 10000, while 30000 is kept.
     */
    private static int getSlowCDNTime(ConfigModel config) {

        int ret = null != config && null != config.removable ? config.removable.SlowCDNTime : 0;
        if (ret < 10000) {
            LogUtil.w(TAG, "SlowCDNTime should not less than 10s");
            ret = 10000;
        }

        return ret;
    }

    /**
     * Files whose size is 0 or less are left out of the average. For example, sizes 0, 6 MiB and 2
     * MiB give (6+2)/2 = 4 MiB, which is not below THRESHOLD, so scheduling goes ahead.
     */
    public static void start(GroupTask pref) {

        BaseModel curBase = pref.base;

        if (!curBase.isPatchType()) {
            LogUtil.i(TAG, "not patch type, no statistics");
            return;
        }

        if (GlobalOptions.netlimit > 0) {
            LogUtil.i(TAG, "netlimit set, no statistics");
            return;
        }

        int validCnt = 0;
        long avgSize = 0;
        for (ItemTask subPref : pref.itemTasks) {
            long size = subPref.downFile.size();
            if (size > 0) {
                avgSize += size;
                ++validCnt;
            }
        }
        if (0 >= validCnt) {
            LogUtil.i(TAG, "no valid cnt calculated, no statistics");
            return;
        }

        avgSize /= validCnt;
        if (THRESHOLD > avgSize) {
            LogUtil.i(TAG, "pre file size limit, no statistics");
            return;
        }

        ConfigModel config = curBase.config;
        if (null == config || null == config.removable) {
            return;
        }

        Worker worker = Worker.getLoggerInstance();
        // Dropping any pending period first means repeated starts leave a single scheduled check;
        // arg1 carries the delay so the handler can reschedule with the same interval.
        worker.removeMessages(-400);
        int delay = getSlowCDNTime(config);
        worker.sendMessageDelayed(Message.obtain(worker, -400, delay, 0), delay);
    }

    /**
     * Unlike start, this ignores netlimit and the removable section; it needs only a patch type
     * and a config.
     */
    public static void stop(GroupTask pref) {

        BaseModel curBase = pref.base;

        if (!curBase.isPatchType()) {
            return;
        }

        ConfigModel config = curBase.config;
        if (null == config) {
            return;
        }

        Worker worker = Worker.getLoggerInstance();
        worker.removeMessages(-400);
        worker.sendEmptyMessage(-401);
    }

    /**
     * An unknown domain gets a fresh empty record, so only its in-progress transfers count toward
     * the result.
     */
    public synchronized static long speed(String domain) {

        StatisticsRecord record = null != records ? records.get(domain) : null;
        if (null == record) {
            record = new StatisticsRecord();
        }

        return null != ingRecords ? record.speed(ingRecords.get(domain)) : record.speed();
    }

    /**
     * The finished record is merged and then removed from the in-progress set, so its bytes are
     * not counted twice.
     */
    public synchronized static void update(SpeedRecord another) {

        if (null == records) {
            records = new HashMap<>();
        }

        StatisticsRecord record = records.get(another.domain);
        if (null == record) {
            record = new StatisticsRecord();
            records.put(another.domain, record);
        }

        record.update(another);

        if (null != ingRecords) {
            HashSet<SpeedRecord> ingRecordSet = ingRecords.get(another.domain);
            if (null != ingRecordSet) {
                ingRecordSet.remove(another);
            }
        }
    }

    public synchronized static void register(SpeedRecord record) {

        if (null == ingRecords) {
            ingRecords = new HashMap<>();
        }

        HashSet<SpeedRecord> ingRecordSet = ingRecords.get(record.domain);
        if (null == ingRecordSet) {
            ingRecordSet = new HashSet<>();
            ingRecords.put(record.domain, ingRecordSet);
        }

        ingRecordSet.add(record);
    }

    /**
     * The domain's in-progress set is taken out of the map before restarting, so those records
     * stop counting toward its speed; tasks already collected by the garbage collector are
     * skipped.
     */
    public synchronized static void checkIngTasks(String domain) {

        if (null == ingRecords) {
            return;
        }

        HashSet<SpeedRecord> ingRecordSet = ingRecords.remove(domain);
        if (null == ingRecordSet) {
            return;
        }

        for (SpeedRecord record : ingRecordSet) {
            WeakReference<ItemTask> taskRef = record.taskRef;
            if (null != taskRef && null != taskRef.get()) {
                taskRef.get().restart();
            }
        }

        ingRecordSet.clear();
    }

    /**
     * Returns {speed of this period, highest of the last three periods}, with the highest left at
     * 0 until three periods exist. Example: history 5, 9, 7 and a new 4 polls out 5, giving {4,
     * 9}.
     */
    private static synchronized long[] updateHistory() {

        if (null == maxSpeedHistory) {
            maxSpeedHistory = new LinkedList<>();
        }

        long curSpeed = 0, curMaxSpeed = 0;

        if (null != records) {
            for (Map.Entry<String, StatisticsRecord> entry : records.entrySet()) {
                String domain = entry.getKey();
                StatisticsRecord statisticsRecord = entry.getValue();
                curSpeed += null != ingRecords && ingRecords.containsKey(domain)
                        ? statisticsRecord.speed(ingRecords.get(domain))
                        : statisticsRecord.speed();
            }
        }

        if (null != ingRecords) {
            for (String domain : ingRecords.keySet()) {

                // Domains that already have a finished record were counted together with their
                // running transfers in the first loop.
                if (null != records && records.containsKey(domain)) {
                    continue;
                }

                HashSet<SpeedRecord> ingRecordSet = ingRecords.get(domain);
                for (SpeedRecord record : ingRecordSet) {
                    curSpeed += record.speed();
                }
            }
        }

        maxSpeedHistory.offer(curSpeed);
        if (MAX_QUEUE < maxSpeedHistory.size()) {
            maxSpeedHistory.poll();
        }

        if (MAX_QUEUE > maxSpeedHistory.size()) {
            LogUtil.i(TAG, "no result due to period num less than " + MAX_QUEUE);
        } else {
            for (long speed : maxSpeedHistory) {
                curMaxSpeed = Math.max(curMaxSpeed, speed);
            }
        }

        return new long[]{curSpeed, curMaxSpeed};
    }

    /**
     * Clears finished totals and cuts every running record at the current time and size, so the
     * next window counts only bytes that arrive after this point.
     */
    private static synchronized void reset() {

        if (null != records) {
            records.clear();
        }

        if (null != ingRecords) {
            Iterator<HashSet<SpeedRecord>> it = ingRecords.values().iterator();
            while (it.hasNext()) {
                HashSet<SpeedRecord> ingRecordSet = it.next();
                for (SpeedRecord record : ingRecordSet) {
                    record.cut();
                }
            }
        }
    }

    /**
     * Aggregate of finished transfers for one domain: total bytes and the earliest start to latest
     * end they cover.
     */
    private static class StatisticsRecord {

        public long startTime, endTime, amount;

        StatisticsRecord() {
            // Start and end are equal, so speed is 0 until an update widens the span.
            startTime = endTime = System.currentTimeMillis();
            amount = 0;
        }

        public void update(SpeedRecord another) {
            amount += another.edSize - another.cutSize;
            // The later of cut and start is used, so bytes and time before a cut are both left
            // out.
            startTime = Math.min(startTime, Math.max(another.cutTime, another.startTime));
            endTime = Math.max(endTime, another.endTime);
        }

        /**
         * Bytes per second: 2,000,000 bytes over 4000 ms gives 1000*2,000,000/4000 = 500,000.
         */
        public long speed() {
            long period = endTime - startTime;
            if (0 >= period) {
                return 0;
            }
            return 1000 * amount / period;
        }

        /**
         * Widens the time span and adds the bytes of running transfers, so a domain with no
         * finished record still reports a speed.
         */
        public long speed(HashSet<SpeedRecord> ingRecordSet) {

            if (null == ingRecordSet) {
                return speed();
            }

            long pAmount = amount, pMin = startTime, pMax = endTime;
            for (SpeedRecord record : ingRecordSet) {

                // A record that has not been updated still has endTime 0, which is at or below
                // startTime, so it is skipped.
                if (record.endTime <= record.startTime) {
                    continue;
                }

                pMin = Math.min(pMin, Math.max(record.startTime, record.cutTime));
                pMax = Math.max(pMax, record.endTime);
                pAmount += record.edSize - record.cutSize;
            }

            if (pMin >= pMax) {
                return 0;
            }

            return 1000 * pAmount / (pMax - pMin);
        }
    }

    /**
     * One transfer's progress, from construction to its latest update, with a cut point that reset
     * moves forward.
     */
    public static class SpeedRecord {

        public String domain;
        public long startTime, endTime, edSize, cutTime, cutSize;
        /**
         * Held weakly so a record does not keep a finished task reachable.
         */
        public WeakReference<ItemTask> taskRef;

        public SpeedRecord(String pDomain, ItemTask task) {
            domain = pDomain;
            startTime = System.currentTimeMillis();

            taskRef = new WeakReference<>(task);
        }

        public void update(long size) {
            edSize = size;
            endTime = System.currentTimeMillis();
        }

        /**
         * Marks a new baseline: later speeds count only bytes and time after this call.
         */
        public void cut() {
            cutSize = edSize;
            cutTime = System.currentTimeMillis();
        }

        /**
         * Example: start 1000, cut 3000, end 5000, edSize 900, cutSize 500 gives 1000*400/2000 =
         * 200 bytes/s.
         */
        public long speed() {
            long pFrom = Math.max(startTime, cutTime);
            long pEnd = endTime;

            if (pEnd <= pFrom) {
                return 0;
            }

            long pAmount = edSize - cutSize;
            return 1000 * pAmount / (pEnd - pFrom);
        }
    }

    /**
     * Runs check for each host unit of a config whose removable section is enabled.
     */
    private static void checkSpeed(ConfigModel config) {

        if (null == config) {
            return;
        }

        ConfigModel.Removable removable = config.removable;
        if (null == removable || !removable.enable) {
            return;
        }

        ConfigModel.HostEntry hostEntry = config.hostEntry;
        if (null == hostEntry || null == hostEntry.unitsMap) {
            return;
        }

        for (Map.Entry<String, ConfigModel.HostEntry.Unit> entry : hostEntry.unitsMap.entrySet()) {

            String key = entry.getKey();
            ConfigModel.HostEntry.Unit unit = entry.getValue();
            if (null == unit || null == unit.items || 0 >= unit.items.length) {
                continue;
            }

            check(unit.validCnt, unit.items, config, key);
        }


    }

    /**
     * Speeds of positive-score hosts are compared against the fastest host, and hosts below both
     * limits are logged.
     */
    private static void check(int pValidCnt, ConfigModel.HostEntry.Item[] items, ConfigModel config, String typeName) {

        if (0 < pValidCnt) {

            if (1 == pValidCnt && 1 != items.length) {
                LogUtil.w(TAG, "channel [" + typeName + "] with only one mirror left, low speed control will not run(1)");
                return;
            }

            long[] array = new long[items.length];
            for (int k = 0; k != array.length; ++k) {
                array[k] = 0;
            }

            int index = 0;
            long biggest = 0;
            for (ConfigModel.HostEntry.Item item : items) {
                // index is increased before the skips, so array[index - 1] stays aligned with the
                // item's position.
                ++index;
                if (item.score <= 0) {
                    continue;
                }

                if (null == item.host) {
                    continue;
                }

                long v = speed(item.host);
                biggest = Math.max(biggest, v);
                array[index - 1] = v;
            }

            ConfigModel.Removable removable = config.removable;
            long slowCDNPercent = (long) (biggest * removable.SlowCDNPercent);
            long slowCDNSpeed = removable.SlowCDNSpeed;

            // Example: biggest 1,000,000 and SlowCDNPercent 0.3 give 300,000. With SlowCDNSpeed
            // 200,000, a host at 150,000 is warned and one at 250,000 is not.
            if (0 < slowCDNPercent && 0 < slowCDNSpeed) {

                // The scan runs from the last item. With a single valid mirror, it stops after the
                // first host with a measured speed.
                for (int k = items.length - 1; k >= 0; --k) {

                    ConfigModel.HostEntry.Item item = items[k];
                    if (item.score <= 0) {
                        continue;
                    }

                    if (null == item.host) {
                        continue;
                    }

                    long speed = array[k];
                    if (0 < speed) {
                        LogUtil.i(TAG, item.host + " # " + speed + " # " + slowCDNPercent + " : " + slowCDNSpeed);
                        if (speed < slowCDNPercent && speed < slowCDNSpeed) {
                            LogUtil.w(TAG, "channel [" + item.host + "] speed may be lower than expected");
                        }
                        if (1 == pValidCnt) {
                            LogUtil.w(TAG, "channel [" + typeName + "] with only one mirror left, low speed control will not run(2)");
                            break;
                        }
                    }
                }
            }

        }
    }

    private static class LoggerCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {

            switch (msg.what) {
                case -400:
                    long[] speeds = updateHistory();
                    LogUtil.i(TAG, "updated speed for this period is " + Arrays.toString(speeds));
                    Collection<ConfigModel> all = ConfigModel.getAll();
                    // With no configs, the handler breaks before reset and rescheduling, so
                    // periodic checks end until start runs again.
                    if (null == all || all.isEmpty()) {
                        break;
                    }

                    for (ConfigModel config : all) {
                        checkSpeed(config);
                    }

                    reset();

                    // reschedule the next period with the same delay
                    Message next = Message.obtain(msg.getTarget(), msg.what, msg.arg1, msg.arg2);
                    // arg1 still holds the delay chosen in start, so each period has the same
                    // length.
                    Worker.getLoggerInstance().sendMessageDelayed(next, next.arg1);

                    break;
                case -401:
                    reset();
                    break;
            }

            // Returning false lets the worker Handler's own handleMessage also receive the
            // message.
            return false;
        }
    }
}
