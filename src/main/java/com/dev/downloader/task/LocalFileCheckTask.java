/*
 * Finds files of a group that are already fully downloaded, so their tasks finish at once with
 * Via.Disk and without any request. The shared single-thread executor serializes these checks.
 * cancel stops the loop between items.
 */
package com.dev.downloader.task;

import com.dev.downloader.constant.Via;
import com.dev.downloader.model.BaseModel;
import com.dev.downloader.model.DownFile;
import com.dev.downloader.utils.Utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 本地已下载文件检测
 */
public class LocalFileCheckTask {
    public static final ExecutorService LocalFileCheckExecutor = Executors.newSingleThreadExecutor(Utils.threadFactory("Orbit File Check"));
    private boolean cancel = false;

    /**
     * Skipped for renew and rammode groups. Returns true only when every item counted as found
     * locally.
     */
    public boolean check(GroupTask groupTask) {
        boolean switchOn = groupTask.base.isrenew || groupTask.base.rammode;
        if(switchOn) {
            return false;
        }

        boolean suc = false;
        for (final ItemTask task : groupTask.itemTasks) {
            if (cancel) {
                break;
            }
            DownFile file = task.downFile;
            if (file.dlFinished()) {
                groupTask.reportInfo.localCheckCnt++;
                task.via = Via.Disk;
                // A zero total is filled from the final file's length, so the UI shows the real
                // size.
                if(0 >= task.bytesTotal) {
                    task.bytesTotal = file.fmFileLength();
                }
                task.taskAlreadyDone();
            }
        }
        if (groupTask.itemTasks.size() == groupTask.reportInfo.localCheckCnt) {
            suc = true;
        }
        return  suc;
    }

    public void cancel() {
        cancel = true;
    }

    /**
     * A static check for one file that also excludes list types.
     */
    public static boolean checkDl(DownFile file){
        BaseModel base = file.base;
        boolean switchOn = base.isrenew || base.isListType() || base.rammode;
        if(switchOn) {
            return false;
        }
        return file.dlFinished();
    }
}
