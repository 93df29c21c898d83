/*
 * Binds each pool thread to CPU cores just before it runs a task, following the mode in
 * boundToCpuMode. A thread is bound only when its recorded mode differs from the wanted one, so
 * each mode's binding is tried once per change rather than on every task.
 */
package com.dev.downloader.thread;

import com.dev.downloader.model.GlobalOptions;
import com.dev.downloader.model.ThreadBoundRecord;
import com.dev.downloader.utils.LogUtil;
import com.netease.ntunisdk.cpubound.CpuBound;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The download client's threads, bound to the CPU cores of the global [mode] before each call.
 */
public class DlThreadPoolExecutor extends ThreadPoolExecutor {

    public static GlobalOptions.Mode boundToCpuMode = GlobalOptions.Mode.Default;

    public DlThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
                                BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        super.beforeExecute(t, r);
        // The mode is read once, so the check, the bind and the record all use the same value even
        // if the field changes meanwhile.
        GlobalOptions.Mode mode = boundToCpuMode;
        if (ThreadBoundRecord.get() == mode || GlobalOptions.Mode.None == mode) {
            return;
        }
        // Default needs no binding and counts as bound at once; Low binds to the lower cores, and
        // any other mode to the higher ones.
        boolean bind = GlobalOptions.Mode.Default == mode
                || (GlobalOptions.Mode.Low == mode ? CpuBound.bindToLowerCpu() : CpuBound.bindToHigherCpu());
        LogUtil.i("DlThreadPoolExecutor", "bind " + mode + "=" + bind);
        // Only a successful bind is recorded, so a failed one is tried again before the next task.
        if (bind) {
            ThreadBoundRecord.bound(mode);
        }
    }
}
