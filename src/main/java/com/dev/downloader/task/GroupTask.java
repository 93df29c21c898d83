/*
 * Coordinates one download job built from a JSON request: the constructor makes a base model and
 * one item task per listed file, check validates the parameters, and start runs network and config
 * checks, head requests, a local file check on a background executor, and then starts the
 * remaining items. In append mode the job begins with no items, appendTask adds batches whose
 * items each start on their own, and onSegmentEnd folds finished batches into statistics. Every
 * item reports through one shared StatePlusCallback, which forwards to a CallbackAdapter wrapping
 * the caller's DownloadJobCallback. taskDone closes the job by computing time and speed,
 * reporting, and notifying the TaskDoneCallback.
 */
package com.dev.downloader.task;

import android.text.TextUtils;

import com.dev.downloader.DownloadClient;
import com.dev.downloader.adapter.CallbackAdapter;
import com.dev.downloader.callback.DownloadJobCallback;
import com.dev.downloader.callback.HeadDoneCallback;
import com.dev.downloader.callback.StateCallback;
import com.dev.downloader.callback.TaskDoneCallback;
import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.constant.Via;
import com.dev.downloader.interceptor.OrbitClientDns;
import com.dev.downloader.model.BaseModel;
import com.dev.downloader.model.ConfigModel;
import com.dev.downloader.model.DownFile;
import com.dev.downloader.model.GlobalOptions;
import com.dev.downloader.model.HttpDnsModel;
import com.dev.downloader.model.OrbitId;
import com.dev.downloader.model.RamLimitCount;
import com.dev.downloader.model.ReportInfo;
import com.dev.downloader.model.SessionId;
import com.dev.downloader.thread.Worker;
import com.dev.downloader.utils.ConnectivityUtil;
import com.dev.downloader.utils.EdgeComboMerger;
import com.dev.downloader.utils.LogUtil;
import com.dev.downloader.utils.MultiRangeClientMerger;
import com.dev.downloader.utils.NetworkTimeoutRetryUtil;
import com.dev.downloader.utils.OrderGenerator;
import com.dev.downloader.utils.PlMirrorDistribution;
import com.dev.downloader.utils.TimeRecordUtil;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

public class GroupTask {

    private static final String TAG = "GroupTask";

    private final DownloadJobCallback jobCallback;
    private Future<?> localCheckFuture;
    private TaskDoneCallback taskDoneCallback;
    private final StatePlusCallback stateCallback;
    private final LocalFileCheckTask fileCheckTask;
    private final DoneProcessTask doneProcessTask;
    private final ExceptionCancelTask exceptionCancelTask;
    /**
     * These three counters are zeroed together in resetOnAppendCancel, and sucCnt is printed in
     * the end-of-job log.
     */
    public final AtomicInteger finishCnt = new AtomicInteger(0);
    public final AtomicInteger sucCnt = new AtomicInteger(0);
    public final AtomicInteger failCnt = new AtomicInteger(0);
    /**
     * Counts appended items whose state is not 12, summed by onSegmentEnd over finished batches.
     */
    public int segmentCnt = 0;
    /**
     * Moved from -100 to -1 once by onJobStart, and set to -1 by appendTask for each appended
     * item; onLocalCheck and onRequestStart do nothing while it is 12.
     */
    public int state = -100; //-100等待给callback初始化回调，-1有在下载
    /**
     * Cleared by the first appended item that needs a network download, so request-start handling
     * runs once per job; resetOnAppendCancel does not restore it.
     */
    private final AtomicBoolean firstAppend = new AtomicBoolean(true);
    /**
     * Set only by check when rammode passes validation, then handed to every startTask call in
     * taskContinueAfterCheck; it stays null otherwise.
     */
    public RamLimitCount ramLimit;
    public String error = "";
    public long timeConsumed = 0;
    public long callbackBytes = 0;
    public long normalizedBytes = 0;
    /**
     * Sum of the sizes of appended files, added in each head-done callback and zeroed on append
     * cancel.
     */
    public final AtomicLong appendedSized = new AtomicLong(0);
    public float speed;
    public int order = OrderGenerator.incrementAndGet();
    public SessionId sessionId = SessionId.newInstance();
    /**
     * Built from sessionId, so it must come after that field in declaration order.
     */
    public OrbitId orbitId = OrbitId.newInstance(sessionId);

    public BaseModel base;//基本参数
    public List<ItemTask> itemTasks;//下载任务
    public ConcurrentLinkedQueue<ItemTask> appendedItemTasks;//追加的任务
    public ReportInfo reportInfo;//上报基本信息

    public GroupTask(JSONObject json, DownloadJobCallback cb) {
        this.base = BaseModel.newInstance(json);
        jobCallback = cb;
        fileCheckTask = new LocalFileCheckTask();
        List<DownFile> downs = DownFile.newInstances(base, json);
        // The callback must exist before the loop below, because every item task receives this
        // same instance.
        stateCallback = newCallback();
        itemTasks = new LinkedList<>();

        // Only append mode gets a queue; code that iterates appendedItemTasks without a null check
        // assumes append mode.
        if (base.appendmode) {
            appendedItemTasks = new ConcurrentLinkedQueue<>();
        }
        if (!downs.isEmpty()) {
            for (DownFile df : downs) {
                ItemTask it = new ItemTask(df, this);
                it.setCallback(stateCallback);
                itemTasks.add(it);
            }
        }

        this.doneProcessTask = new DoneProcessTask(this, stateCallback);
        this.exceptionCancelTask = new ExceptionCancelTask(this, stateCallback);
        this.reportInfo = ReportInfo.newInstance(this, json);
        if (base.logopen) {
            LogUtil.setLFOpen();
        }
    }

    public void setTaskDoneCallback(TaskDoneCallback callback) {
        taskDoneCallback = callback;
    }

    /**
     * Validates the job and returns Ready or the failing state, and when fail is true a failure
     * also finishes the job through the callback and taskDone. Later failures overwrite error, so
     * only the last message is kept. Example: two files of 10 and 30 bytes log Count=2, Bytes=40,
     * Min=10, Max=30, Avg=20.
     */
    public ErrorState check(boolean fail) {
        boolean chk = true;
        // Stays InvalidParams for every failure except an exceeded RAM limit.
        ErrorState jobState = ErrorState.InvalidParams;
        long count = 0;
        long min = Long.MAX_VALUE;
        long max = 0;
        if (base.appendmode && itemTasks != null && itemTasks.size() > 0) {
            error = "append mode must not have tasks";
            chk = false;
            LogUtil.e(TAG, error);
        } else if (!base.appendmode && (itemTasks == null || itemTasks.size() <= 0)) {
            error = "invalid downfile or downlist";
            chk = false;
            LogUtil.e(TAG, error);
        }

        if (!base.isAetValid()) {
            error = "invalid [accept_encoding_type], null or one of system/gzip/identity";
            chk = false;
            LogUtil.e(TAG, error);
        }

        if (!base.appendmode) {

        } else if (base.mergemode) {
            chk = false;
            error = "[mergemode] not allowed in append mode";
            LogUtil.e(TAG, error);
        } else if (0 < base.callbackFinishCount && 0 >= base.callbackFinishInterval) {
            chk = false;
            error = "[callback_finish_count] must work with [callback_finish_interval] in append mode";
            LogUtil.e(TAG, error);
        }

        // Per-file checks stop at the first failing file; a duplicate hash only logs a warning and
        // does not fail the job.
        if (chk) {
            Set<String> dls = new HashSet<>();
            base.print();
            if (null != itemTasks && itemTasks.size() > 0) {
                for (ItemTask it : itemTasks) {
                    DownFile d = it.downFile;
                    // The file's own check result becomes error, so an empty string here means the
                    // file passed and chk stays true.
                    error = d.check();
                    //check重复
                    String hash = d.simpleHash();
                    if (dls.contains(hash)) {
                        LogUtil.w(TAG, "It may contain identical tasks: " + d);
                    }
                    chk = TextUtils.isEmpty(error);
                    //etag仅支持list类型且非rammode
                    if (chk && (!base.isListType() || base.rammode) && !TextUtils.isEmpty(d.etag)) {
                        error = "etag only support list type and non rammode";
                        chk = false;
                    }
                    if (!chk) {
                        break;
                    }
                    dls.add(hash);
                    //统计
                    long siz = d.size();
                    count += siz;
                    min = Math.min(min, siz);
                    max = Math.max(max, siz);
                }
            }
            dls.clear();
        }
        // From here each failing rule only sets error, and chk is recomputed from error at the end
        // of the block, so several failures still produce one result.
        if (chk) {
            //list完整性检查
            if (!TextUtils.isEmpty(base.dltFilelist)) {
                // The declared count, minus the offset, must not exceed the number of parsed
                // tasks; for example, count 5 with offset 0 and 4 tasks fails.
                if (0 >= base.dltCount || base.dltCount - base.dltOffset > itemTasks.size()) {
                    error = "invalid [count] in downlist";
                    LogUtil.e(TAG, error);
                }
                if (0 > base.dltOffset) {
                    error = "invalid [offset] in downlist";
                    LogUtil.e(TAG, error);
                }
                if (!TextUtils.isEmpty(base.dlListError)) {
                    error = base.dlListError;
                    LogUtil.e(TAG, error);
                }
            }
            //chk必选参数
            if (TextUtils.isEmpty(base.projectid)) {
                error = "invalid param [projectid], [projectid] is required";
                LogUtil.e(TAG, error);
            }
            if (TextUtils.isEmpty(base.downloadid)) {
                error = "invalid param [downloadid], [downloadid] is required";
                LogUtil.e(TAG, error);
            }
            if (base.priority < 1 || base.priority > 9) {
                error = "invalid param [priority]: " + base.priority + ", which should be [1,9]";
                LogUtil.e(TAG, error);
            }
            if (TextUtils.isEmpty(base.getType()) || base.invalidInitType) {
                error = "invalid param [type], [type] is required and [type] must be one of patch/list/other";
                LogUtil.e(TAG, error);
            }

            // rammode cannot be combined with any finish-callback option; only when none is set is
            // the RAM budget measured for the whole task list.
            if (base.rammode) {
                if (base.callbackFinishFilter || 0 < base.callbackFinishCount || 0 < base.callbackFinishInterval) {
                    error = "invalid param, [rammode] cannot be used with [callback_finish_filter] or [callback_finish_count] or [callback_finish_interval]";
                    LogUtil.e(TAG, error);
                } else {
                    ramLimit = new RamLimitCount(this);//占内存大小
                    if (!ramLimit.check()) {
                        jobState = ErrorState.InternalMemoryNotEnoughForJob;
                        error = "ram limit [" + base.ramlimit + "] exceed";
                        LogUtil.e(TAG, error);
                    }
                }
            }
            chk = TextUtils.isEmpty(error);
        }
        if (!chk) {
            if (fail) {
                if (stateCallback != null) {
                    stateCallback.callbackAdapter.cbFinish(null, jobState);
                }
                taskDone();
            }
        } else {
            LogUtil.i(TAG, "Downfile Count=" + itemTasks.size() +
                    " Bytes=" + count +
                    " MinBytes=" + min +
                    " MaxBytes=" + max +
                    " AvgBytes=" + (itemTasks.size() <= 0 ? 0 : count / itemTasks.size()));
        }

        return chk ? ErrorState.Ready : jobState;
    }

    /**
     * Reports a failure through the callback without calling taskDone, unlike check with fail set
     * to true.
     */
    public void checkFail(String error, ErrorState jobState) {
        this.error = error;
        if (null != stateCallback) {
            stateCallback.callbackAdapter.cbFinish(null, jobState);
        }
    }

    public void checkFail(String error) {
        checkFail(error, ErrorState.InvalidParams);
    }

    /**
     * Marks timers under three keys: this one is read by taskDone, TAG is its fallback, and the
     * reportInfo mark yields localCheckTime once the local check ends.
     */
    public void start() {
        TimeRecordUtil.mark(TAG);//parse统计不在里面
        TimeRecordUtil.mark(this);//parse-finish-dlDone
        TimeRecordUtil.mark(reportInfo);

        reportInfo.markStartIf();

        Worker.getLoggerInstance().reportOnStart(reportInfo);
        if (null != stateCallback) {
            stateCallback.onJobStart();
            //检测网络
            if (!ConnectivityUtil.isNetworkAvailable(base) || (base.wifionly && !ConnectivityUtil.isWifiAvailable(base))) {
                stateCallback.onNetworkLost();
                if (onNoNetworkWhenStart()) {
                    return;
                }
            }
        }
        OrbitClientDns.instance.setTimeout(base.dnsTimeout);
        TimeRecordUtil.mark(base);
        ConfigModel cfgModel = base.fetchConfig();
        // The didStateCallback flag makes sure a default config is reported as
        // CfgFileDownloadFailed only once for that config object; the job continues anyway.
        if (null != cfgModel && cfgModel.useDefault && !cfgModel.didStateCallback) {
            if (null != stateCallback) {
                cfgModel.didStateCallback = true;
                stateCallback.callbackAdapter.cbFinish(null, ErrorState.CfgFileDownloadFailed);
            }
        }
        // Append mode stops here: items arrive later through appendTask and run their own head
        // requests.
        if (base.appendmode) {
            LogUtil.i(TAG, "append mode, no tasks initially");
            return;
        }
        //开始本地检测
        if (null != stateCallback) {
            stateCallback.onLocalCheck();
        }
        if (null != itemTasks && itemTasks.size() > 0) {
            // One counter shared by every item: the local check starts only when the number of
            // onDone calls equals the task count, so with three items it is the third onDone that
            // continues. An item that never calls onDone leaves the job waiting at this step.
            HeadDoneCallback callback = new HeadDoneCallback() {
                private final AtomicInteger cnt = new AtomicInteger(0);

                @Override
                public void onDone() {
                    if (cnt.incrementAndGet() == itemTasks.size()) {
                        taskContinue();
                    }
                }
            };
            for (ItemTask t : itemTasks) {
                t.startHead(callback);
            }
        }
    }

    private boolean onNoNetworkWhenStart() {
        if (!base.appendmode) {
            stateCallback.callbackAdapter.cbFinish(null, ErrorState.JobFailDoneForNetwork);
            taskDone();
            return true;
        }
        return false;
    }

    private void taskContinue() {
        // The future is kept so cancel can interrupt the local check; a true result from the check
        // ends the flow here and no downloads are started.
        localCheckFuture = LocalFileCheckTask.LocalFileCheckExecutor.submit(new Runnable() {
            @Override
            public void run() {
                if (!fileCheckTask.check(GroupTask.this)) {
                    taskContinueAfterCheck();
                }
            }
        });
    }

    private void taskContinueAfterCheck() {
        // The distribution and merge passes run in this order over the whole group before any item
        // starts.
        PlMirrorDistribution.distribute(this);
        MultiRangeClientMerger.process(this);
        EdgeComboMerger.process(this);
        reportInfo.localCheckTime = (int) TimeRecordUtil.getConsumedMilSec(reportInfo); //本地检测耗时
        GlobalOptions.print();
        if (null != stateCallback) {
            stateCallback.onRequestStart();
        }
        if (null != itemTasks && itemTasks.size() > 0) {
            for (ItemTask it : itemTasks) {
                // Items whose state is 12 are skipped and not started.
                if (12 != it.state) {
                    it.startTask(ramLimit);
                }
            }
        }
        Worker.getLoggerInstance().saveIngReportDelay(reportInfo);
        // Cleared once the work is done so that a later cancel does not interrupt a finished
        // future.
        localCheckFuture = null;
    }

    /**
     * Stops the local check, interrupts its future, cancels every initial and appended item, and
     * reports Cancel; it does not call taskDone.
     */
    public void cancel() {
        if (null != fileCheckTask) {
            fileCheckTask.cancel();
        }
        if (null != localCheckFuture) {
            localCheckFuture.cancel(true);
        }
        if (null != itemTasks && itemTasks.size() > 0) {
            for (ItemTask t : itemTasks) {
                t.cancel();
            }
        }
        if (null != appendedItemTasks) {
            for (ItemTask t : appendedItemTasks) {
                t.cancel();
            }
        }
        //callback
        if (null != stateCallback) {
            stateCallback.onError(null, ErrorState.Cancel);
        }
        //report主动取消
        reportInfo.status = ErrorState.JobCancel.code;
    }

    public void appendCancel() {
        // Read before cancelling, so the callback can tell a real append cancel from a cancel with
        // nothing queued.
        boolean hadAppend = (null != appendedItemTasks) && !appendedItemTasks.isEmpty();
        if (null != appendedItemTasks) {
            for (ItemTask it : appendedItemTasks) {
                it.cancel();
            }
            DownloadClient.clearQueue();
        }
        Worker.getLoggerInstance().reportOnAc(reportInfo);
        // Counters are zeroed before the callback fires, so the callback sees a fresh segment.
        resetOnAppendCancel();//清理计数
        if (null != stateCallback) {
            stateCallback.onError(null, hadAppend ? ErrorState.AppendCancel : ErrorState.Cancel_But_No_Downloading);
        }
    }

    public void appendTask(JSONObject json) {
        boolean isConn = ConnectivityUtil.isNetworkAvailable(base);
        // Each batch checks connectivity by itself and reports NetworkLost without adding any
        // items.
        if (!isConn || (base.wifionly && !ConnectivityUtil.isWifiAvailable(base))) {
            if (null != stateCallback) {
                stateCallback.callbackAdapter.cbFinish(null, ErrorState.NetworkLost);
            }
            return;
        }
        // Starts the batch timer only if none is running, so several batches share one start time.
        TimeRecordUtil.markIfNotExist(appendedItemTasks);
        List<DownFile> downs = DownFile.newInstances(base, json);
        String error = DownFile.checkDlList(base, json, downs.size());
        ErrorState jobState = ErrorState.InvalidParams;
        // An empty list overrides any list error with the more specific NoDownfileOrDownlist
        // state.
        if (downs.isEmpty()) {
            error = "invalid downfile or downlist";
            jobState = ErrorState.NoDownfileOrDownlist;
        }
        // In rammode the memory check covers only this batch's files.
        if (TextUtils.isEmpty(error) && base.rammode) {
            RamLimitCount ramLimitCount = new RamLimitCount(base, downs);//占内存大小
            if (!ramLimitCount.check()) {
                jobState = ErrorState.InternalMemoryNotEnoughForJob;
                error = "ram limit [" + base.ramlimit + "] exceed";
            }
        }
        if (TextUtils.isEmpty(error)) {
            for (final DownFile df : downs) {
                final String chk = df.check();
                if (!TextUtils.isEmpty(chk)) {
                    // An invalid file reports InvalidParams through checkFail but does not stop
                    // the loop, so its valid siblings are still queued and started.
                    checkFail(chk);
                    continue;
                }
                final ItemTask itemTask = new ItemTask(df, this);
                itemTask.setCallback(stateCallback);
                itemTask.groupReport = this.reportInfo;
                appendedItemTasks.add(itemTask);
                GroupTask.this.state = -1;
                itemTask.startHead(new HeadDoneCallback() {
                    @Override
                    public void onDone() {
                        long sz = df.size();
                        appendedSized.addAndGet(sz);
                        // Files already complete on disk finish at once with Via.Disk and skip the
                        // network request.
                        if (LocalFileCheckTask.checkDl(itemTask.downFile)) {
                            itemTask.via = Via.Disk;
                            itemTask.taskAlreadyDone();
                            return;
                        }
                        if (GroupTask.this.firstAppend.getAndSet(false)) {
                            reportInfo.localCheckTime = (int) TimeRecordUtil.getConsumedMilSec(reportInfo);
                            GlobalOptions.print();
                            if (null != stateCallback) {
                                stateCallback.onRequestStart();
                            }
                        }
                        PlMirrorDistribution.distribute4Append(itemTask);
                        // Appended items start without a RAM limit object.
                        itemTask.startTask(null);
                    }
                });
            }
            Worker.getLoggerInstance().saveIngReportDelay(reportInfo);
        } else if (!TextUtils.isEmpty(error)) {
            if (null != stateCallback) {
                stateCallback.callbackAdapter.cbFinish(null, jobState);
            }
        }
    }

    /**
     * Both helpers pair a job-level failure state with a per-item state and hand the pair to the
     * shared exception-cancel task.
     */
    public void cancelForNotEnoughSpace() {
        cancelForException(ErrorState.JobFailDoneForStorage, ErrorState.SpaceNotEnough);
    }

    public void cancelForNetworkBreak() {
        cancelForException(ErrorState.JobFailDoneForNetwork, ErrorState.LinkError);
    }

    private void cancelForException(ErrorState jobState, ErrorState itemState) {
        exceptionCancelTask.cancelForException(jobState, itemState);
    }

    private StatePlusCallback newCallback() {
        return new StatePlusCallback();
    }

    public StatePlusCallback getCallback() {
        return stateCallback;
    }

    public void taskDone(ErrorState errorState) {
        doneProcessTask.taskDone(errorState);
    }

    /**
     * Closes an append segment: unless the segment ended by append cancel, it adds item counts and
     * bytes to the statistics and saves the report, and in every case it empties the queue for the
     * next batch.
     */
    void onSegmentEnd(ErrorState errorState) {
        //statistics
        LogUtil.i(TAG, "onSegmentEnd");
        if (ErrorState.AppendCancel != errorState) {
            this.reportInfo.appendSegment();//reportInfo统计
            for (ItemTask ai : appendedItemTasks) {
                if (12 != ai.state) {
                    segmentCnt++;
                }
                // Only items in state 0 count toward normalizedBytes.
                if (0 == ai.state) {
                    normalizedBytes += ai.bytesRead;
                }

                // Items whose check failed count for 95 percent of bytesRead: 1000 bytes read
                // counts as 950. The 95L operand keeps the product in long arithmetic.
                this.callbackBytes += ai.checkSuc ? ai.bytesRead : ai.bytesRead * 95L / 100L;
            }
        }
        appendedItemTasks.clear();
        if (ErrorState.AppendCancel != errorState) {
            Worker.getLoggerInstance().saveIngReport(reportInfo);
        }
    }

    private void resetOnAppendCancel() {
        finishCnt.set(0);
        sucCnt.set(0);
        failCnt.set(0);
        segmentCnt = 0;
        callbackBytes = 0;
        normalizedBytes = 0;
        appendedSized.set(0);

        reportInfo.resetOnAppendCancel();
        TimeRecordUtil.getConsumedMilSec(appendedItemTasks);
    }

    /**
     * Takes elapsed time from the mark set in start, falling back to the TAG mark when that yields
     * zero or less, then logs, reports the end, and fires the done callback last.
     */
    void taskDone() {
        timeConsumed = TimeRecordUtil.getConsumedMilSec(this);
        if (0 >= timeConsumed) {
            timeConsumed = TimeRecordUtil.getConsumedMilSec(TAG);
        }
        TimeRecordUtil.print(base);
        doOnEnd();
        Worker.getLoggerInstance().reportOnEnd(reportInfo);
        if (null != taskDoneCallback) {
            taskDoneCallback.onDone();
        }
    }

    private void doOnEnd() {
        // Runs only when initial tasks exist, so an append-only job skips the queue clearing,
        // retry recovery, speed calculation and DNS flag reset.
        if (null != itemTasks && itemTasks.size() > 0) {
            DownloadClient.clearQueue();
            NetworkTimeoutRetryUtil.getInstance().recover(true);
            long total = 0;
            long trans = 0;
            for (ItemTask it : itemTasks) {
                total += it.bytesTotal;
                trans += it.bytesTransfer;
            }
            // Bytes per second from milliseconds: 2,000,000 bytes in 4000 ms gives 500000; speed
            // is 0 when nothing was transferred or no time was recorded.
            speed = 0L != trans && 0L < timeConsumed ? (float) ((double) trans / timeConsumed * 1000.0) : 0;
            LogUtil.i(TAG, "Finish Count=" + itemTasks.size() +
                    " Bytes=" + total +
                    " Success=" + this.sucCnt.get() +
                    " DownBytes=" + trans +
                    " DownCost=" + (double) timeConsumed / 1000 +
                    " DownSpeed=" + speed);
            //reset flag
            HttpDnsModel.resetFlag();
        }
    }

    /**
     * Flags an app switch and reports it immediately; networkSwitch below only sets its flag.
     */
    public void appSwitch() {
        if (null != reportInfo) {
            reportInfo.app_switch = 1;
            Worker.getLoggerInstance().reportOnIng(reportInfo);
        }
    }

    public void networkSwitch() {
        if (null != reportInfo) {
            reportInfo.network_switch = 1;
        }
    }

    /**
     * Gives the job one StateCallback that forwards events to a CallbackAdapter bound to this
     * group and the caller's callback, and it gates the job-start, local-check and request-start
     * events on the group's state.
     */
    class StatePlusCallback implements StateCallback {
        final CallbackAdapter callbackAdapter;

        StatePlusCallback() {
            this.callbackAdapter = new CallbackAdapter(GroupTask.this, jobCallback);
        }

        @Override
        public void onProgress() {
            callbackAdapter.onProgress();
        }

        @Override
        public void onFinish(ItemTask it) {
            callbackAdapter.onFinish(it);
        }

        @Override
        public void onError(ItemTask it, ErrorState es) {
            callbackAdapter.onError(it, es);
        }

        @Override
        public void onJobStart() {
            // The -100 check makes sure the job-start callback fires only once.
            if (-100 == state) {
                callbackAdapter.onJobStart();
                state = -1;
            }
        }

        @Override
        public void onLocalCheck() {
            if (12 == state) {
                return;
            }
            callbackAdapter.onLocalCheck();
        }

        @Override
        public void onRequestStart() {
            if (12 == state) {
                return;
            }
            callbackAdapter.onRequestStart();
        }

        @Override
        public void onNetworkLost() {
            callbackAdapter.onNetworkLost();
        }

        @Override
        public void onDownloadRetry(short dlRetry) {
            callbackAdapter.onDownloadRetry(dlRetry);
            // The reported retry count is capped at 2, so a retry count of 5 is stored as 2.
            reportInfo.dl_retry = (short) Math.min(2, dlRetry);
        }

        @Override
        public void onSpaceNotEnough() {
            callbackAdapter.onSpaceNotEnough();
        }
    }

}
