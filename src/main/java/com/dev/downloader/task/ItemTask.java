/*
 * Runs one file download: an optional HEAD request to learn the size, then either one OkHttp GET
 * or a set of SplitItemTask children when a large patch file may be split. The GET callback turns
 * the response or exception into finishState and tells the Worker singleton to finish, retry,
 * mode-retry or fail the task. The public onFinish, onError, onProgress and related methods pass
 * outcomes on to the StateCallback and the weakly held parent GroupTask. The int state is shared
 * by every path: 12 marks a cancel, and most callbacks check it so a cancelled task stays quiet.
 * The expected call order is construct, setCallback, startHead, then startTask.
 */
package com.dev.downloader.task;

import com.dev.downloader.DownloadClient;
import com.dev.downloader.callback.HeadDoneCallback;
import com.dev.downloader.callback.StateCallback;
import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.constant.HttpCodeConst;
import com.dev.downloader.constant.MultiRangeState;
import com.dev.downloader.constant.Via;
import com.dev.downloader.exception.NoNetworkException;
import com.dev.downloader.io.IoFactory;
import com.dev.downloader.model.ConfigModel;
import com.dev.downloader.model.DownFile;
import com.dev.downloader.model.HttpDnsModel;
import com.dev.downloader.model.RamLimitCount;
import com.dev.downloader.model.ReportInfo;
import com.dev.downloader.model.RetryModel;
import com.dev.downloader.thread.Worker;
import com.dev.downloader.utils.ConnectivityUtil;
import com.dev.downloader.utils.DownloadTypeUtil;
import com.dev.downloader.utils.ErrorStateUtil;
import com.dev.downloader.utils.LogUtil;
import com.dev.downloader.utils.NetworkTimeoutRetryUtil;
import com.dev.downloader.utils.RealConIpUtil;
import com.dev.downloader.utils.StorageUtil;
import com.dev.downloader.utils.TimeRecordUtil;
import com.dev.downloader.utils.Utils;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.util.concurrent.atomic.AtomicInteger;

public class ItemTask {
    private final static String TAG = "ItemTask";
    /**
     * Sentinel that stays in httpCode until a GET response sets the real status code.
     */
    public final static short INVALID_HTTP_CODE = 999;
    /**
     * Created only when split produced children, and reset to zero each time start launches them;
     * it stays null for a single-request task.
     */
    protected AtomicInteger tasksCnt;
    public final DownFile downFile;
    /**
     * Null means the task downloads with its own single GET; non-null means the children carry the
     * download, and cancel is forwarded to each of them.
     */
    public SplitItemTask[] tasks;
    public long bytesRead = 0; // for Progress
    public long bytesTransfer = 0; // for Speed
    public long bytesTotal = 0; // for UI
    // -100: initing; -1: progress; 0: finish; 12: cancel; 100: error
    public int state = -100;
    public ErrorState finishState = ErrorState.Ready;
    public short httpCode = INVALID_HTTP_CODE;
    public boolean checkSuc = false;
    public long timeConsumed = 0;
    /**
     * Only read by the onFinish and onError log lines in this class.
     */
    public String range = "[]";
    public ItemTask[] multiChildTasks;
    public String multiRange; // only for multi
    public String pickIp = "";
    public StringBuilder exMsg = new StringBuilder();
    public Via via = Via.Network;
    public MultiRangeState multiRangeState = MultiRangeState.None;
    public ReportInfo groupReport;
    public RetryModel retry;
    public byte[] bytes = null; // response body
    public short tmpFileCheckFlag = 0; // 0: default; 1: checked tmp and suc; 2: checked tmp but not suc;
    /**
     * The parent group may be collected while this task lives, so every use calls get() and checks
     * for null first.
     */
    public final WeakReference<GroupTask> groupRef;
    protected StateCallback callback;
    /**
     * Kept so that cancel can abort whichever request is in flight.
     */
    private Call headCall, getCall;

    /**
     * prepareTask fills bytesTotal from an already known size, so a total is available before any
     * request is made.
     */
    public ItemTask(final DownFile downFile, GroupTask groupTask) {
        this.downFile = downFile;
        this.retry = new RetryModel();
        this.groupRef = new WeakReference<>(groupTask);
        this.prepareTask();
    }

    public void setCallback(final StateCallback callback) {
        this.callback = callback;
    }

    public void prepareTask() {
        this.setBytesTotal();
    }

    /**
     * The wrapper is never null, so head always calls it exactly once, whether the HEAD was
     * skipped, failed or succeeded. outCallback itself must therefore be non-null.
     */
    public void startHead(final HeadDoneCallback outCallback) {
        head(new HeadDoneCallback() {
            @Override
            public void onDone() {
                outCallback.onDone();
            }
        });
    }

    /**
     * The RAM check runs before any split or request. When it fails, the task is failed with
     * InternalMemoryNotEnough and no request is made.
     */
    public void startTask(RamLimitCount ramLimitCount) {
        long size = downFile.size();
        if(null != ramLimitCount && !ramLimitCount.checkSingle(size)) {
            this.finishState = ErrorState.InternalMemoryNotEnough;
            this.onError();
            return;
        }

        // Splits only once (tasks still null), only for patch files not in append mode, and only
        // above the configured limit. For example, with a 10 MB limit, a 25 MB file is split,
        // while a file of exactly 10 MB is not.
        if(null == tasks&&downFile.isPatchType() && !downFile.base.appendmode  && null != downFile.base.config && null != downFile.base.config.fileSplit
                && size > downFile.base.config.fileSplit.limit){
            LogUtil.i(TAG,"split after head: "+this);
            split(size);
        }

        // A task in the Child multi-range state is not started from here.
        if(MultiRangeState.Child != this.multiRangeState) {
            this.start();
        }
    }

    /**
     * The HEAD is skipped when skipHead is set, when the size is already known (the
     * setBytesTotal() call also stores it as a side effect), or when the download type needs none.
     */
    private void head(final HeadDoneCallback headDoneCallback) {
        if (downFile.base.skipHead != 0 || this.setBytesTotal() || !DownloadTypeUtil.shouldDoHead(downFile)) {
            if (null != headDoneCallback) {
                headDoneCallback.onDone();
            }
            return;
        }

        final Request request = build(false);
        headCall = getClient().newCall(request);
        headCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A HEAD failure is not treated as an error: the callback still fires, so the
                // download goes on with the size unknown.
                if (12 == ItemTask.this.state) {
                    LogUtil.i(TAG, "head - onFailure on cancel: " + call + ", " + e);
                } else {
                    LogUtil.e(TAG, "head - onFailure: " + call + ", " + e);
                }
                if (null != headDoneCallback) {
                    headDoneCallback.onDone();
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                LogUtil.i(TAG, "head - onResponse: " + call + ", " + response + ", req acc type: "
                        + response.request().header("Accept-Encoding"));
                if (response.isSuccessful()) {
                    // Passes false because a HEAD's Content-Length is the whole file, so no
                    // tmp-file length is added.
                    ItemTask.this.setBytesTotal(response, false);
                }
                response.close();
                if (null != headDoneCallback) {
                    headDoneCallback.onDone();
                }
            }
        });
    }

    /**
     * Reports the task as fully done: progress is set to the total and Worker is told it finished,
     * with no request made.
     */
    public void taskAlreadyDone() {
        this.bytesRead = this.bytesTotal;
        this.finishState = ErrorState.Success;
        Worker.getWorkerInstance().onFinish(this);
    }

    protected void start() {
        if (this.downFile.dlFinished()) {
            return;
        }

        // If the tmp file is non-empty and exactly the expected size, it is verified through
        // DownFileIo with no response. On success the task finishes without using the network; on
        // failure flag 2 is set and the download goes ahead.
        if (0 != downFile.tmpFileLength() && downFile.tmpFileLength() == downFile.size()) {
            LogUtil.i(TAG, "tmpFileLength == size");
            this.tmpFileCheckFlag = 1;
            this.finishState = IoFactory.newDownFileIo(this).process(null);
            if (ErrorState.Success == this.finishState) {
                this.taskAlreadyDone();
                return;
            } else {
                this.tmpFileCheckFlag = 2;
            }
        } else {
            this.tmpFileCheckFlag = 0;
        }

        // The cancel check comes after local verification, so a cancelled task sends no request,
        // but a verified file still completes.
        if (12 == this.state) {
            return;
        }
        if (null != tasks) {
            if (tasks.length > 0) {
                tasksCnt.set(0);
            }
            for (final SplitItemTask task : tasks) {
                // Children take the parent's current mirror index, so a mirror switch made by
                // modeRestart also applies to them.
                task.downFile.setMirrorIndex(downFile.getMirrorIndex());
                if (task.downFile.dlFinished()) {
                    task.taskAlreadyDone();
                } else {
                    task.start();
                }
            }

        } else {
            final Request request = build(true);
            getCall = getClient().newCall(request);
            getCall.enqueue(newGetCallback());
        }
    }

    /**
     * finishState is reset so that the outcome of the previous attempt cannot leak into the new
     * one. A cancelled task is never restarted.
     */
    public void restart() {
        if (12 != this.state) {
            this.finishState = ErrorState.Ready;
            this.start();
        }
    }

    /**
     * Only list and patch types can switch modes. doLastResolve becomes true once the ordinary
     * retry count reaches base.retry. A negative mirror index or doLastResolve moves the task into
     * resolve mode, which uses the backup client. Resolve mode fails for good once HttpDns
     * resolution is empty or resolveModeRetry reaches base.failover. The tmp file is deleted on
     * every entry into resolve mode, so the new endpoint starts again from zero.
     */
    public void modeRestart(boolean onceMore) {
        ConfigModel config = this.downFile.base.config;
        if (null == config || !this.downFile.isListType() && !this.downFile.isPatchType()) {
            LogUtil.e(TAG, "null config or not target type");
            this.onError();
            return;
        }
        boolean doLastResolve = this.retry.inRetryState() && this.retry.retryState() >= this.downFile.base.retry;
        if(this.downFile.getMirrorIndex() < 0 || doLastResolve) {
            boolean resolveModeRetryCapOut = config.isHttpDnsResolveEmpty() || this.retry.resolveModeRetry() >= this.downFile.base.failover;
            // On the first entry, patch files resolve the host synchronously with HttpDnsTask, and
            // list files seed HttpDnsModel from the config's hostResolve map. On later entries,
            // the resolver is rotated by the retry count.
            if (this.retry.isResolveMode() || resolveModeRetryCapOut) {
                if (resolveModeRetryCapOut) {
                    this.retry.markRetryFailState();
                    this.onError();
                    return;
                }
                this.retry.markResolveMode();
                this.downFile.tryDeleteTmp();
                HttpDnsModel.rotate(this.retry.resolveModeRetry());
            } else {
                if (this.downFile.isPatchType()) {
                    this.retry.markResolveMode();
                    this.downFile.tryDeleteTmp();
                    HttpDnsTask task = new HttpDnsTask(this.downFile.base, this.downFile.targeturl);
                    if (!task.syncReqIfNecessary()) {
                        this.onError();
                        return;
                    }
                } else if (this.downFile.isListType()) {
                    this.retry.markResolveMode();
                    this.downFile.tryDeleteTmp();
                    String host = HttpUrl.get(this.downFile.targeturl).host();
                    HttpDnsModel.updateWhenNone(host, null != config.hostResolve && null != config.hostResolve.map ?
                            config.hostResolve.map.get(host) : null);
                }
            }
        }

        // onceMore marks the current mirror as failed in the config before changeIndex picks the
        // next one. doLastResolve instead forces the index to -1.
        if(onceMore) {
            config.fail(this.downFile.targeturl, this.downFile.getMirrorIndex());
        }
        this.downFile.setMirrorIndex(doLastResolve?
                (short)-1:
                config.changeIndex(this.downFile.targeturl,
                        this.downFile.getMirrorIndex(), this.downFile.mirrorBit));

        this.retry.markRetryState();
        this.restart();
    }

    protected Callback newGetCallback() {
        return new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (12 == ItemTask.this.state) {
                    LogUtil.i(TAG, "onFailure for cancel: " + downFile + ", " + e);
                } else {
                    LogUtil.e(TAG, "onFailure: " + downFile + ", " + e + ", " + call.request().headers());
                    exMsg.append("#B-").append(System.currentTimeMillis() / 1000).append("#")
                            .append(e.getClass().getSimpleName()).append(":").append(e.getMessage());
                }
                // The error code is set from the exception before branching, so the InvalidDomain
                // test below sees it.
                ErrorStateUtil.setErrorCode(ItemTask.this, e);
                boolean retry = false;
                // For a lost connection, the task waits for the network through
                // blockWithNetworkLost and retries the same request if it came back. If it did
                // not, the group has already been cancelled there.
                if (e instanceof NoNetworkException || e instanceof ConnectException) {
                    NetworkTimeoutRetryUtil.onDelayNetworkCheckAndCallback(ItemTask.this);
                    retry = ItemTask.this.blockWithNetworkLost();
                    if (retry && 12 != state) {
                        Worker.getWorkerInstance().retry(ItemTask.this);
                    }

                } else if (ErrorState.Cancel == ItemTask.this.finishState || 12 == state) {
                    return;
                } else if (ConnectivityUtil.isNetworkAvailable(downFile.base)) {
                    retry = DownloadTypeUtil.hasRetryMode(downFile);
                    if (retry) {
                        Worker.getWorkerInstance().modeRetry(ItemTask.this, ErrorState.InvalidDomain == ItemTask.this.finishState);
                    }
                }

                if(!retry && 12 != state) {
                    Worker.getWorkerInstance().onError(ItemTask.this);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                LogUtil.i(TAG, "onResponse: " + downFile + ", " + response + ", req acc type: "
                        + response.request().header("Accept-Encoding"));

                // A null networkResponse means OkHttp served the reply from its cache alone. 304
                // is tested first because a revalidated cache hit still reached the network.
                boolean fromCache = null == response.networkResponse();
                if (304 == response.code()) {
                    ItemTask.this.via = Via.Network;
                    LogUtil.i(TAG, "response from: network(304)");
                } else if (fromCache) {
                    ItemTask.this.via = Via.Cache;
                    LogUtil.i(TAG, "response from: cache");
                } else {
                    ItemTask.this.via = Via.Network;
                    LogUtil.i(TAG, "response from: network");
                }

                if(ItemTask.this.retry.inRetryState()){
                    ItemTask.this.onDownloadRetry();
                }

                ItemTask.this.httpCode = (short) response.code();
                // A status that is neither successful nor whitelisted fails the attempt:
                // blacklisted codes become Unauthorized and all others become LinkError.
                if(!response.isSuccessful() && !HttpCodeConst.white.contains(response.code())) {

                    finishState = HttpCodeConst.black.contains(response.code()) ? ErrorState.Unauthorized : ErrorState.LinkError;
                    if(DownloadTypeUtil.hasRetryMode(ItemTask.this.downFile)) {
                        Worker.getWorkerInstance().modeRetry(ItemTask.this, false);
                    } else {
                        Worker.getWorkerInstance().onError(ItemTask.this);
                    }
                    response.close();
                    return;
                }

                ItemTask.this.setBytesTotal(response, true);
                // bytesTotal here already includes the tmp-file length for a resumed GET, so the
                // whole file must fit into the free internal storage.
                if(bytesTotal > StorageUtil.getAvailableInternalMemorySize(downFile.base)) {
                    finishState = ErrorState.SpaceNotEnough;
                    LogUtil.i(TAG,"Downfile not space");
                    Worker.getWorkerInstance().onError(ItemTask.this);
                    ItemTask.this.cancelForSpaceNotEnough();
                    response.close();
                    return;
                }

                downFile.onDlStart();

                // The body is written only when the ResponseIo accepts the response. Otherwise
                // finishState keeps its earlier value.
                if (IoFactory.newResponseIo(ItemTask.this).onResponse(call, response)) {
                    finishState = IoFactory.newDownFileIo(ItemTask.this).process(response);
                }
                ItemTask.this.timeConsumed = TimeRecordUtil.getConsumedMilSec(ItemTask.this.downFile);

                if(ErrorState.SpaceNotEnough == finishState) {
                    LogUtil.i(TAG, "Downfile not space 2");
                    Worker.getWorkerInstance().onError(ItemTask.this);
                    ItemTask.this.cancelForSpaceNotEnough();
                    response.close();
                    return;
                } else if(ErrorState.WriteRetry == finishState && (!ItemTask.this.blockWithNetworkLost() || 12 == ItemTask.this.state)) {
                    response.close();
                    return;
                } else if(ErrorState.Success != finishState) {
                    // The connected IP is recorded only for failed attempts.
                    ItemTask.this.pickIp =  RealConIpUtil.get(call);
                }

                if (ErrorState.Cancel != ItemTask.this.finishState && 12 != ItemTask.this.state) {
                    if (ErrorState.MultiRangeError == finishState) {
                        Worker.getWorkerInstance().onError(ItemTask.this);
                    } else if (ErrorState.Success == finishState) {
                        Worker.getWorkerInstance().onFinish(ItemTask.this);
                    } else if (ErrorState.WriteRetry == finishState) {
                        Worker.getWorkerInstance().retry(ItemTask.this);
                    } else if (ErrorState.WriteFileError == finishState || ErrorState.SingleFileTooLargeForInternalMemory == finishState || ErrorState.InternalMemoryNotEnough == finishState) {
                        Worker.getWorkerInstance().onError(ItemTask.this);
                    } else if(DownloadTypeUtil.hasRetryMode(ItemTask.this.downFile)){
                        Worker.getWorkerInstance().modeRetry(ItemTask.this, false);
                    } else {
                        Worker.getWorkerInstance().onError(ItemTask.this);
                    }
                }
                response.close();
            }
        };
    }

    /**
     * Returns true when a retry may go ahead. If there is no parent group, it returns true
     * whatever the poll result. When the network came back, the switch is recorded in groupReport,
     * which must then be non-null.
     */
    private boolean blockWithNetworkLost(){
        if(12 == ItemTask.this.state) {
            return false;
        } else {
            boolean networkBack = NetworkTimeoutRetryUtil.getInstance().poll(ItemTask.this.downFile.base);
            if(null != groupRef.get()) {
                if (!networkBack) {
                    groupRef.get().cancelForNetworkBreak();
                    return false;
                } else {
                    groupReport.network_switch = 1;
                }
            }
        }

        return true;
    }

    private void cancelForSpaceNotEnough() {
        Worker.getWorkerInstance().onSpaceNotEnough(ItemTask.this);
    }

    /**
     * A 416 means the requested range lies past the end, so the tmp file already holds everything:
     * read and total both become its length. A known size always wins. Otherwise, for example, a
     * 400-byte tmp file plus a Content-Length of 600 on a resumed GET gives 1000, which is also
     * stored as the file's size.
     */
    private void setBytesTotal(Response response, boolean setTmpFileLen) {
        // 416: range not satisfiable
        if (416 == response.code()) {
            this.bytesRead = this.bytesTotal = downFile.tmpFileLength();
        }
        long size = downFile.size();
        if (0 < size) {
            this.bytesTotal = size;
        } else {
            this.bytesTotal = Utils.getContentLength(response) + (setTmpFileLen ? downFile.tmpFileLength() : 0);
            downFile.setSize(bytesTotal);
        }
    }

    /**
     * Returns true only when the DownFile already knows a positive size, and stores that size in
     * bytesTotal.
     */
    private boolean setBytesTotal() {
        long size = downFile.size();
        if (0 < size) {
            this.bytesTotal = size;
            return true;
        }
        return false;
    }

    /**
     * The listener is not told after a cancel, but the parent group is always cancelled.
     */
    public void onSpaceNotEnough(){
        if(null != callback && 12 != state) {
            callback.onSpaceNotEnough();
        }
        if(null != groupRef.get()) {
            groupRef.get().cancelForNotEnoughSpace();
        }
    }

    public void onNetworkLost() {
        if (null != callback && 12 != state) {
            callback.onNetworkLost();
        }
    }

    public void onDownloadRetry(){
        if (null != callback && 12 != state) {
            short info = (short) (retry.resolveModeRetry() > 0 ? 2 : 1);
            callback.onDownloadRetry(info);
        }
    }

    /**
     * A cancelled task keeps state 12, yet the progress callback still fires.
     */
    public void onProgress() {
        if (12 != state) {
            state = -1;
        }
        if (null != callback) {
            callback.onProgress();
        }
    }

    /**
     * A cancelled task neither marks the file finished nor notifies the callback, but the log line
     * and the delayed report save still run.
     */
    public void onFinish() {
        if (12 != state) {
            state = 0;
            checkSuc = true;
        }
        if (0 == state) {
            downFile.onDlFinish();
            if (null != callback) {
                callback.onFinish(this);
            }
        }
        LogUtil.i(TAG, "onFinish (" + android.os.Process.myPid() + ") Download Params=\"" + downFile.targeturl + "\" " + "Filepath=\"" + downFile.filepath + "\" Range=" + range + " Bytes=" + bytesRead + " Cost=" + timeConsumed / 1000f);
        if (null != groupReport) {
            Worker.getLoggerInstance().saveIngReportDelay(groupReport);
        }
    }

    /**
     * As in onFinish, a cancelled task skips onDlError and the callback and only logs.
     */
    public void onError() {
        if (12 != state) {
            state = 100;
        }
        if (100 == state) {
            downFile.onDlError();
            if (null != callback) {
                callback.onError(this, finishState);
            }
        }
        LogUtil.w(TAG, "onError (" + android.os.Process.myPid() + ") Download Params=\"" + downFile.targeturl + "\" " + "Filepath=\"" + downFile.filepath + "\" Range=" + range + " Bytes=" + bytesRead + " Cost=" + timeConsumed / 1000f);
    }

    /**
     * A finished task (state 0) keeps its state and finishState, but its calls and children are
     * still cancelled.
     */
    public void cancel() {
        if (0 != state) {
            state = 12;
            finishState = ErrorState.Cancel;
        }
        if (null != headCall) {
            headCall.cancel();
        }
        if (null != getCall) {
            getCall.cancel();
        }
        if (null != tasks) {
            for (final SplitItemTask task : tasks) {
                task.cancel();
            }
        }
    }

    /**
     * DownFile, this task, the optional preemptive flag and the priority are attached as typed
     * tags, so code holding the Request can read them back by class.
     */
    private Request build(boolean get) {
        Request.Builder builder = new Request.Builder().url(downFile.targeturl).tag(DownFile.class, downFile)
                .tag(ItemTask.class, this);
        if (downFile.preemptive) {
            builder.tag(Boolean.class, true);
        }
        builder.tag(Short.class, downFile.priority);
        if (get) {
            builder.get();
        } else {
            builder.head();
        }

        return builder.build();
    }

    /**
     * In resolve mode, the backup client chosen by the resolve retry count is used; otherwise the
     * base client is used.
     */
    private OkHttpClient getClient() {
        if (this.retry.isResolveMode()) {
            LogUtil.i(TAG, "backup client");
        }
        return this.retry.isResolveMode()
                ? DownloadClient.getBackupClient(downFile.base, this.retry.resolveModeRetry())
                : DownloadClient.getClient(downFile.base);
    }

    /**
     * No split is made when threadnum is below 2 or in rammode, since the whole file is then kept
     * in memory. tasksCnt exists only when children were produced.
     */
    public void split(long fileSize) {
        short splitNum = downFile.base.threadnum;
        if (1 >= splitNum) {
            LogUtil.w(TAG, "no split perform cause threadnum=" + splitNum);
            return;
        }
        if(downFile.base.rammode){
            LogUtil.w(TAG, "no split perform cause in rammode");
            return;
        }
        this.tasks = SplitItemTask.split(this, splitNum, fileSize);
        if (this.tasks.length > 0) {
            this.tasksCnt = new AtomicInteger(0);
        }
    }
}
