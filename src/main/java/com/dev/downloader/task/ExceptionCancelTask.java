package com.dev.downloader.task;

import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.utils.LogUtil;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Ends a job for a cause outside its files (storage full, network gone): the unfinished files fail with
 * the file's state, the job ends once with the job's state.
 */
public class ExceptionCancelTask {
    private final GroupTask groupTask;
    private final GroupTask.StatePlusCallback stateCallback;
    private final AtomicBoolean done = new AtomicBoolean(false);

    ExceptionCancelTask(GroupTask groupTask, GroupTask.StatePlusCallback stateCallback) {
        this.groupTask = groupTask;
        this.stateCallback = stateCallback;
    }

    void cancelForException(ErrorState jobState, ErrorState itemState) {
        if (done.getAndSet(true)) {
            return;
        }
        LogUtil.w("ExceptionCancelTask", "job " + groupTask.base.downloadid + " ends for " + jobState.desc);
        java.util.Collection<ItemTask> tasks = groupTask.base.appendmode ? groupTask.appendedItemTasks : groupTask.itemTasks;
        for (ItemTask task : tasks) {
            if (0 != task.state && 100 != task.state) {
                task.cancel();
                task.finishState = itemState;
            }
        }
        groupTask.state = 12;
        if (null != stateCallback) {
            stateCallback.callbackAdapter.cbProgress();
            stateCallback.callbackAdapter.cbFinish(null, jobState);
        }
        groupTask.taskDone();
    }
}
