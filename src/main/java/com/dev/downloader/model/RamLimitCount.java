/*
 * Estimates the peak memory a batch of downloads may need and compares it with the configured RAM
 * limit. Each constructor keeps the largest file size times the number of concurrent downloads,
 * which is the smaller of the thread count and the file count; check() compares that product with
 * the limit, and checkSingle() compares one given size.
 */
package com.dev.downloader.model;

import com.dev.downloader.task.GroupTask;
import com.dev.downloader.task.ItemTask;

import java.util.List;

/**
 * RAM 限制公式模型。
 */
public class RamLimitCount {
    private static final int DEFAULT_SIZE = 4 * 1024 * 1024;

    private final BaseModel base;
    private final int num;
    private long max = 0L;

    public RamLimitCount(BaseModel base, List<DownFile> downFiles) {
        this.base = base;
        num = Math.min(this.base.threadnum, downFiles.size());
        for (DownFile downFile : downFiles) {
            long size = downFile.size();
            if (size <= 0) {
                // Unknown sizes count as 4 MiB in this constructor, while the task-based
                // constructor skips them.
                size = DEFAULT_SIZE;
            }
            update(size);
        }
    }

    public RamLimitCount(GroupTask groupTask) {
        this.base = groupTask.base;
        num = Math.min(this.base.threadnum, groupTask.itemTasks.size());

        for (ItemTask itemTask : groupTask.itemTasks) {
            long size = itemTask.downFile.size();
            if (size <= 0) {
                continue;
            }

            update(size);
        }
    }

    private long get() {
        return max;
    }

    public boolean check() {
        return base.ramlimit >= get();
    }

    public boolean checkSingle(long size) {
        return base.ramlimit >= size;
    }

    private void update(long size) {
        if (size <= 0) {
            return;
        }
        max = Math.max(size * num, max);
    }
}
