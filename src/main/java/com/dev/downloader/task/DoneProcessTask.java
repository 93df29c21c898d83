/*
 * Turns the completion of single item tasks into group-level results. taskDone() routes by the
 * group's append mode. Both paths count successes and failures, and once every expected item has
 * reported they fire the progress and finish callbacks and close either the group or the current
 * segment. A cancel skips the counting and closes the job at once.
 */
package com.dev.downloader.task;

import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.utils.LogUtil;
import com.dev.downloader.utils.TimeRecordUtil;

public class DoneProcessTask {
    private static final String TAG = "DoneProcessTask";

    private final GroupTask groupTask;
    private final GroupTask.StatePlusCallback stateCallback;

    DoneProcessTask(GroupTask groupTask, GroupTask.StatePlusCallback stateCallback) {
        this.groupTask = groupTask;
        this.stateCallback = stateCallback;
    }

    void taskDone(ErrorState error) {
        if (groupTask.base.appendmode) {
            appendedTaskDone(error);
        } else {
            normalTaskDone(error);
        }
    }

    void appendedTaskDone(ErrorState error) {
        // Elapsed time is recorded on every completion in append mode, not only the last one.
        groupTask.timeConsumed = (TimeRecordUtil.getConsumedMilSec(groupTask, false));
        if (ErrorState.Cancel == error) {
            LogUtil.i(TAG, "Cancel");
            if (null != stateCallback) {
                stateCallback.callbackAdapter.cbFinish(null, ErrorState.JobCancel);
            }
            groupTask.taskDone();
        } else if (ErrorState.AppendCancel == error) {
            LogUtil.i(TAG, "this segment cancel");
            // Cancelling one appended segment ends only that segment; the group stays open.
            groupTask.onSegmentEnd(error);
        } else {
            if (ErrorState.Success != error) {//更新状态
                groupTask.failCnt.incrementAndGet();
            } else {
                groupTask.sucCnt.incrementAndGet();
            }
            // The expected count is appended items plus segmentCnt: with 3 appended tasks and
            // segmentCnt 2, the fifth completion ends the round.
            int total = groupTask.appendedItemTasks.size() + groupTask.segmentCnt;
            if (groupTask.finishCnt.incrementAndGet() >= total) {//当前轮完成
                LogUtil.i(TAG, "this segment finish");
                if (null != stateCallback) {
                    stateCallback.callbackAdapter.cbProgress();
                }
                groupTask.onSegmentEnd(error);
            }
        }
    }

    void normalTaskDone(ErrorState error) {
        if (ErrorState.Cancel == error) {
            LogUtil.i(TAG, "Cancel");
        } else {
            if (ErrorState.Success != error) {//更新状态
                groupTask.failCnt.incrementAndGet();
            } else {
                groupTask.sucCnt.incrementAndGet();
            }
            // With 4 item tasks the first three calls return here, and only the fourth goes on to
            // report.
            if (groupTask.finishCnt.incrementAndGet() < groupTask.itemTasks.size()) {
                return;//还有未完成
            }
        }

        if (null != stateCallback) {
            stateCallback.callbackAdapter.cbProgress();
            //空间不足
            if (ErrorState.SpaceNotEnough == error) {
                return;
            }

            if (groupTask.failCnt.get() <= 0 && ErrorState.Cancel != error) {
                stateCallback.callbackAdapter.cbFinish(null, ErrorState.JobSucDone);
            }
            //外部触发取消
            else if (ErrorState.Cancel == error) {
                // A group state of -100 reports the cancel as a queue clear instead of a job
                // cancel.
                stateCallback.callbackAdapter.cbFinish(null, -100 == groupTask.state ? ErrorState.JobQueueClear : ErrorState.JobCancel);
            }
            //有失败状态
            else {
                stateCallback.callbackAdapter.cbFinish(null, ErrorState.JobFailDone);
            }
        }
        groupTask.taskDone();
    }
}
