/*
 * Breaks one ItemTask into parallel split tasks over parts of the same DownFile and folds their
 * events back into the parent. All splits share one StateCallback. That callback sums their byte
 * counts into the parent, and once the last split finishes it merges the part files and hashes the
 * result. It also turns the first split error into a single parent error that cancels the other
 * splits. The callback reads itemTask.tasks, so the caller must store the returned array there
 * before any split reports.
 */
package com.dev.downloader.task;

import com.dev.downloader.callback.StateCallback;
import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.io.IoFactory;
import com.dev.downloader.io.MergeSplitsIo;
import com.dev.downloader.model.DownFile;
import com.dev.downloader.thread.Worker;
import com.dev.downloader.utils.DownloadTypeUtil;
import com.dev.downloader.utils.LogUtil;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

public class SplitItemTask extends ItemTask {

    private static final String TAG = SplitItemTask.class.getSimpleName();

    /**
     * Expects downFile.split to return at least splits files; each split joins the parent's group
     * and shares its groupReport.
     */
    public static SplitItemTask[] split(final ItemTask itemTask,int splits,long splitSize){
        SplitItemTask[] tasks=new SplitItemTask[splits];

        StateCallback subTaskCallback=new StateCallback() {

            // Guards onError so that only the first failing split drives the parent's error path,
            // even when several splits fail on different threads at once.
            private final AtomicBoolean didOnErrorOnce = new AtomicBoolean(false);
            private long localSize, localTransfer;

            /**
             * calculate total bytes from all sub's item.
             */
            private void calculate() {
                // Totals are rebuilt from zero on every call rather than updated by deltas, so the
                // parent counts always equal the current sum over all splits.
                localSize = localTransfer = 0;
                for (SplitItemTask task : itemTask.tasks) {
                    localSize += task.bytesRead;

                    localTransfer += task.bytesTransfer;
                }
            }

            @Override
            public void onProgress() {
                if(null!=itemTask.callback){
                    calculate();
                    itemTask.bytesRead=localSize;
                    itemTask.bytesTransfer=localTransfer;

                    //total size unknown, so sum up the totals of the splits
                    if(0>=itemTask.bytesTotal) {
                        long totalSize = 0;
                        for (SplitItemTask t : itemTask.tasks) {
                            totalSize += t.bytesTotal;
                        }
                        itemTask.bytesTotal = totalSize;
                    }

                    itemTask.callback.onProgress();
                }
            }

            @Override
            public void onFinish(ItemTask task) {
                // Each finishing split overwrites httpCode, so the parent keeps the code of the
                // last split to finish.
                itemTask.httpCode=task.httpCode;
                calculate();
                itemTask.bytesRead=localSize;
                itemTask.bytesTransfer=localTransfer;

                //only if all splits has been finished, merge them.
                if(itemTask.tasksCnt.incrementAndGet()==itemTask.tasks.length) {
                    //merge all sub's chunk into one file.
                    long begin = System.currentTimeMillis();

                    // Merge and hash run synchronously on the thread that delivered this last
                    // onFinish.
                    itemTask.finishState = new MergeSplitsIo(itemTask).process();

                    long end=System.currentTimeMillis();
                    // Durations use integer division into whole seconds, so a merge under one
                    // second logs 0s.
                    LogUtil.i(TAG,"merge consumed "+(end-begin)/1000+"s");

                    if(ErrorState.Success==itemTask.finishState){
                        //merge is done, then proceed
                        itemTask.finishState = IoFactory.newDownFileIo(itemTask).process();//calculate hash
                    }

                    // begin is reused here as the end time of the hash step.
                    begin=System.currentTimeMillis();
                    LogUtil.i(TAG,"hash consumed "+(begin-end)/1000+"s");

                    if (ErrorState.Success == itemTask.finishState) {
                        Worker.getWorkerInstance().onFinish(itemTask);
                    } else {
                        // Retry is chosen only when the parent's file has a retry mode; the failed
                        // splits are detached from the parent before the retry message is queued
                        // on the worker.
                        if (DownloadTypeUtil.hasRetryMode(itemTask.downFile)) {//retry when finish and fail
                            itemTask.tasks = null;
                            Worker.getWorkerInstance().modeRetry(itemTask, false);
                        } else {
                            Worker.getWorkerInstance().onError(itemTask);
                        }
                    }
                }
            }

            @Override
            public void onError(ItemTask task, ErrorState state) {
                // Byte counts are updated on every error, but only the first error reaches the
                // parent.
                calculate();
                itemTask.bytesRead=localSize;
                itemTask.bytesTransfer=localTransfer;
                if (!didOnErrorOnce.getAndSet(true)) {
                    // Cancels every other split and tries to delete the temp files of all splits,
                    // the failing one included.
                    for (SplitItemTask t : itemTask.tasks) {
                        if (t != task) {
                            t.cancel();
                        }
                        t.downFile.tryDeleteTmp();
                    }
                    itemTask.httpCode=task.httpCode;
                    itemTask.state=100;
                    itemTask.finishState = state;
                    // The parent's onError is called directly on this thread, not posted through
                    // Worker as the success path in onFinish is.
                    itemTask.onError();
                } else {
                    LogUtil.i(TAG, "only one split item error should callback");
                }
            }

            @Override
            public void onNetworkLost() {
                // These three events are forwarded only while the parent state is not 12, and each
                // split's event is passed on separately.
                if(null!=itemTask.callback && 12!=itemTask.state){
                    itemTask.callback.onNetworkLost();
                }
            }

            @Override
            public void onDownloadRetry(short retry) {
                if(null!=itemTask.callback && 12!=itemTask.state){
                    itemTask.callback.onDownloadRetry(retry);
                }
            }

            @Override
            public void onSpaceNotEnough() {
                if (null != itemTask.callback && 12!=itemTask.state) {
                    itemTask.callback.onSpaceNotEnough();
                }
            }

            // Request start, local check and job start events of single splits are not forwarded
            // to the parent.
            @Override
            public void onRequestStart() {

            }

            @Override
            public void onLocalCheck() {

            }

            @Override
            public void onJobStart() {

            }
        };

        DownFile[] splitFiles = itemTask.downFile.split(splits, splitSize);

        LogUtil.i(TAG, itemTask.downFile+" splited to "+Arrays.toString(splitFiles));

        for(int i=0;i<splits;i++){
            tasks[i]=new SplitItemTask(splitFiles[i],itemTask.groupRef.get());
            tasks[i].setCallback(subTaskCallback);
            tasks[i].groupReport=itemTask.groupReport;
        }

        return tasks;
    }

    public SplitItemTask(DownFile splitFile, GroupTask group) {
        super(splitFile, group);
    }
}
