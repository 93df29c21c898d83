/*
 * Derives a job's file counts and elapsed times for its report from a ReportInfo and the group
 * task that ReportInfo references; the clock starts when this object is constructed.
 */
package com.dev.downloader.model;

import com.dev.downloader.constant.Via;
import com.dev.downloader.task.ItemTask;

import java.util.Collection;

/**
 * File counts and costs of a job for its report.
 */
public class ReportCostTimeModel {
    private final ReportInfo report;
    private final long start = System.currentTimeMillis();

    public ReportCostTimeModel(ReportInfo report) {
        this.report = report;
    }

    private Collection<ItemTask> tasks() {
        // In append mode only the appended item tasks are counted.
        return report.groupTask.base.appendmode ? report.groupTask.appendedItemTasks : report.groupTask.itemTasks;
    }

    /** {total, transferred over the network} */
    public int[] getFilesCnt() {
        // Files served from cache start the total; each task adds one more, and a task counts as
        // transferred only when its state is 0 and it came via the network.
        int total = report.cachedDlFiles;
        int transfer = 0;
        for (ItemTask task : tasks()) {
            ++total;
            if (0 == task.state && Via.Network == task.via) {
                ++transfer;
            }
        }
        return new int[]{total, transfer};
    }

    /** {total, transfer} in milliseconds */
    public long[] getCost() {
        long total = System.currentTimeMillis() - start;
        // Transfer time is total time minus local check time, floored at 0; for example, total
        // 5000 with localCheckTime 7000 gives 0.
        return new long[]{total, Math.max(0, total - report.localCheckTime)};
    }
}
