/*
 * For the response, rammode gets the memory reader and everything else the tmp-file writer.
 * Checkers are chosen in order: a multi-range parent with children, then rammode, then list files,
 * then NormalFileIo. So a rammode list file is checked as bytes.
 */
package com.dev.downloader.io;

import com.dev.downloader.callback.ResponseIoCallback;
import com.dev.downloader.constant.MultiRangeState;
import com.dev.downloader.task.ItemTask;

/**
 * Hands out the reader of a task's response and the checker of its downloaded content.
 */
public class IoFactory {
    public static ResponseIoCallback newResponseIo(ItemTask task) {
        if (task.downFile.base.rammode) {
            return new InternalMemoryResponseIo(task);
        }
        return new FileResponseIo(task);
    }

    public static AbstractDownFileIo newDownFileIo(ItemTask task) {
        if (MultiRangeState.Parent == task.multiRangeState && null != task.multiChildTasks) {
            return new ClientMergeFileIo(task);
        }
        if (task.downFile.base.rammode) {
            return new InternalBytesIo(task);
        }
        if (task.downFile.isListType()) {
            return new ListFileIo(task.downFile);
        }
        return new NormalFileIo(task.downFile);
    }
}
