/*
 * Rebuilds an item task as a parent that shares the original's file, group, range, children,
 * report and callback, so finishing or failing it cascades. On finish every child is finished
 * after this task. On failure the parent and each unfinished child leave the failed mirror and
 * restart as plain tasks, while children that already succeeded are just finished.
 */
package com.dev.downloader.task;

import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.constant.MultiRangeState;
import com.dev.downloader.model.ConfigModel;
import com.dev.downloader.utils.LogUtil;

/**
 * 多个ItemTask封装成一个ClientMergeItemTask，实现级联操作
 */
public class ClientMergeItemTask extends ItemTask {

    public ClientMergeItemTask(ItemTask origin) {
        super(origin.downFile, origin.groupRef.get());

        multiRangeState = origin.multiRangeState;
        multiRange = origin.multiRange;
        multiChildTasks = origin.multiChildTasks;
        groupReport = origin.groupReport;
        callback = origin.callback;
    }

    @Override
    public void onFinish() {
        super.onFinish();

        if (MultiRangeState.Parent == multiRangeState) {
            LogUtil.i(this.getClass().getSimpleName(), "onFinish - " + finishState);

            for (ItemTask child : multiChildTasks) {
                child.onFinish();
            }
        }
    }

    @Override
    public void onError() {
        if (MultiRangeState.Parent == multiRangeState) {
            LogUtil.w(this.getClass().getSimpleName(), "onError - " + finishState);

            ConfigModel config = downFile.base.config;
            short prevIndex = downFile.getMirrorIndex();
            // Without a config the index becomes -1; otherwise the config picks a new one from the
            // URL, the failed index and the file's mirror bits.
            downFile.setMirrorIndex(null == config ? -1 : config.changeIndex(downFile.targeturl, prevIndex, downFile.mirrorBit));
            // Dropping to None before restart makes any later onError on this task take the plain
            // super path.
            multiRangeState = MultiRangeState.None;
            restart();
            for (ItemTask child : multiChildTasks) {
                if (ErrorState.Success == child.finishState) {
                    child.onFinish();
                } else {
                    // Only children still on the parent's failed mirror are moved; a child already
                    // on another mirror keeps it.
                    if (prevIndex == child.downFile.getMirrorIndex()) {
                        child.downFile.setMirrorIndex(null == config ? -1 : config.changeIndex(child.downFile.targeturl, prevIndex, child.downFile.mirrorBit));
                    }
                    child.multiRangeState = MultiRangeState.None;
                    child.downFile.tryDeleteTmp();
                    child.restart();
                }
            }
            // The Parent branches that walk this array are no longer reached, since the state is
            // None.
            multiChildTasks = null;
        } else {
            super.onError();
        }
    }

    public void print() {
        try {
            if (null != multiRange) {
                // multiRange is read as "start-end"; for "100-599" the log shows 499, and any
                // parse failure is ignored.
                String split[] = multiRange.split("-");
                long startOffset = Long.parseLong(split[0]);
                long endOffset = Long.parseLong(split[1]);

                LogUtil.i("Merger", "size after merge: " + (endOffset - startOffset));
            }
        } catch (Throwable ignore) {
        }
    }
}
