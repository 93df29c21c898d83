/*
 * Runs a server-split download as one parent task over a set of child tasks and presents the first
 * child's byte counters and check result as its own. In Parent state, finishing finishes every
 * child, and progress copies the first child's counters before the normal progress step. On error
 * the parent stops acting as a combined task: it switches mirror, discards its temporary file and
 * restarts the unfinished children one by one. A wrapper callback relays the first child's later
 * outcome to the original callback.
 */
package com.dev.downloader.task;

import com.dev.downloader.callback.StateCallback;
import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.constant.MultiRangeState;
import com.dev.downloader.model.ConfigModel;
import com.dev.downloader.model.DownFile;
import com.dev.downloader.utils.LogUtil;

/**
 * 服务器端分片
 */
public class EdgeComboItemTask extends ItemTask {

    /**
     * The parent gets its own DownFile but borrows the origin's group, callback and report;
     * childTasks supplies the children it aggregates.
     */
    public EdgeComboItemTask(ItemTask origin, DownFile downFile, ItemTask[] childTasks) {
        super(downFile, origin.groupRef.get());
        multiRangeState = MultiRangeState.Parent;

        setCallback(origin.callback);
        groupReport = origin.groupReport;
        multiChildTasks = childTasks;
    }

    @Override
    public void onFinish() {
        // super.onFinish() is not called here; the parent only finishes its children and copies
        // the first child's counters and checkSuc.
        if (MultiRangeState.Parent == multiRangeState) {
            LogUtil.i(this.getClass().getSimpleName(), "onFinish - " + finishState);

            boolean isFirst = true;
            for (ItemTask child : multiChildTasks) {
                child.onFinish();
                if (isFirst) {
                    bytesRead = child.bytesRead;
                    bytesTotal = child.bytesTotal;
                    bytesTransfer = child.bytesTransfer;
                    checkSuc = child.checkSuc;
                }

                isFirst = false;
            }
        }
    }

    @Override
    public void onProgress() {
        if (MultiRangeState.Parent == multiRangeState) {
            // Only the first child is sampled; the bytes of the other children are not added in.
            ItemTask child = multiChildTasks[0];
            if (null != child) {
                bytesRead = child.bytesRead;
                bytesTotal = child.bytesTotal;
                bytesTransfer = child.bytesTransfer;
            }
        }

        super.onProgress();
    }

    @Override
    public void onError() {
        String TAG = getClass().getSimpleName();
        if (MultiRangeState.Parent == multiRangeState) {

            LogUtil.w(TAG, "onError - " + finishState);

            ConfigModel config = downFile.base.config;
            short prevIndex = downFile.getMirrorIndex();
            downFile.setMirrorIndex(null == config ? -1 : config.changeIndex(downFile.targeturl, prevIndex, downFile.mirrorBit));
            multiRangeState = MultiRangeState.None;
            downFile.tryDeleteTmp();
            // The parent itself is not restarted; its counter starts again from zero and is
            // refilled by the wrapper callback below.
            bytesRead = 0L;

            final StateCallback originCb = callback;
            // Forwards every event unchanged to the original callback, but on finish or error
            // first copies the reporting child's bytes and state into this task, so that listeners
            // of the parent still see current values.
            StateCallback mockCb = new StateCallback() {
                @Override
                public void onProgress() {
                    originCb.onProgress();
                }

                @Override
                public void onFinish(ItemTask task) {
                    EdgeComboItemTask.this.bytesRead = task.bytesRead;
                    EdgeComboItemTask.this.bytesTransfer = task.bytesTransfer;
                    EdgeComboItemTask.this.state = task.state;
                    EdgeComboItemTask.this.checkSuc = task.checkSuc;
                    originCb.onFinish(task);
                }

                @Override
                public void onError(ItemTask task, ErrorState error) {
                    EdgeComboItemTask.this.bytesRead = task.bytesRead;
                    EdgeComboItemTask.this.bytesTransfer = task.bytesTransfer;
                    EdgeComboItemTask.this.state = task.state;
                    originCb.onError(task, error);
                }

                @Override
                public void onJobStart() {
                    originCb.onJobStart();
                }

                @Override
                public void onNetworkLost() {
                    originCb.onNetworkLost();
                }

                @Override
                public void onDownloadRetry(short times) {
                    originCb.onDownloadRetry(times);
                }

                @Override
                public void onSpaceNotEnough() {
                    originCb.onSpaceNotEnough();
                }

                @Override
                public void onLocalCheck() {
                    originCb.onLocalCheck();
                }

                @Override
                public void onRequestStart() {
                    originCb.onRequestStart();
                }
            };

            boolean isFirst = true;
            for (ItemTask child : multiChildTasks) {
                if (isFirst) {
                    // Only the first child gets the wrapper, so its outcome alone updates the
                    // parent; the callbacks of the other children are left unchanged.
                    child.setCallback(mockCb);
                }

                if (ErrorState.Success == child.finishState) {
                    child.onFinish();
                } else {
                    // Children already moved off the failed mirror keep their index.
                    if (prevIndex == child.downFile.getMirrorIndex()) {
                        child.downFile.setMirrorIndex(null == config ? -1 : config.changeIndex(child.downFile.targeturl, prevIndex, child.downFile.mirrorBit));
                    }
                    // Each failed child is prepared again, detached from the parent, cleared of
                    // its temporary file and restarted on its own.
                    child.prepareTask();
                    child.multiRangeState = MultiRangeState.None;
                    child.downFile.tryDeleteTmp();
                    child.restart();
                }

                isFirst = false;
            }
        } else {
            // Outside Parent state the plain ItemTask error handling runs, logged at error level.
            LogUtil.e(TAG, "this will not call !!!");
            super.onError();
        }
    }
}
