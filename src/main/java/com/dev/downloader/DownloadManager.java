/*
 * Accepts download commands as JSON strings and turns them into queued and running group download
 * jobs, doing most of the bookkeeping on the Worker client handler. process dispatches on
 * methodId. Download requests become SubStore entries in a priority queue, and message -201
 * promotes the head into a GroupTask while fewer than MAX_ING_CNT jobs run. A job's done callback
 * posts -202, which removes the job and promotes the next entry, so jobs run one after another.
 * Cancel, append and switch commands also travel as handler messages to ClientCallback. init must
 * run first; most entry points otherwise log and return.
 */
package com.dev.downloader;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.dev.downloader.adapter.CancelCallbackAdapter;
import com.dev.downloader.adapter.ConfigFailCallbackAdapter;
import com.dev.downloader.callback.DownloadJobCallback;
import com.dev.downloader.callback.TaskDoneCallback;
import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.constant.Version;
import com.dev.downloader.model.CancelTarget;
import com.dev.downloader.model.ConfigModel;
import com.dev.downloader.model.GlobalOptions;
import com.dev.downloader.model.SubStore;
import com.dev.downloader.task.GroupTask;
import com.dev.downloader.thread.Worker;
import com.dev.downloader.utils.ConnectivityUtil;
import com.dev.downloader.utils.ContextRef;
import com.dev.downloader.utils.LifeCycleUtil;
import com.dev.downloader.utils.LogUtil;
import com.dev.downloader.utils.NetworkTimeoutRetryUtil;
import com.dev.downloader.utils.ReportInitialization;
import com.dev.downloader.utils.SpUtil;
import com.netease.ntunisdk.modules.api.ModulesManager;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.PriorityQueue;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("all")
public class DownloadManager {
    private final static String TAG = DownloadManager.class.getSimpleName();

    /**
     * Waiting requests, ordered by the comparator below: higher priority first, then lower order.
     */
    private static PriorityQueue<SubStore> queue;
    /**
     * Download ids of jobs that passed produce and have not finished. Ids are added in produce and
     * removed in the done callback.
     */
    private static HashSet<String> idSet;
    /**
     * Jobs that have been started. The set holds at most MAX_ING_CNT jobs, because -201 only
     * promotes while it is smaller.
     */
    private static HashSet<GroupTask> ingJob;
    private final static int MAX_ING_CNT = 1;

    /**
     * Guards one-time setup; the queue, both sets and the handler callback exist only once this is
     * true.
     */
    private static boolean init = false;

    public static void init(Context context) {
        init(context, false);
    }

    public static void init(Context context, boolean debug) {
        // The debug flag is updated on every call, even after setup has already run.
        DownloadManager.debug = debug;
        if (!init) {
            ModulesManager.getInst().init(context);
            queue = new PriorityQueue<>(5, comparator);
            idSet = new HashSet<>();
            ingJob = new HashSet<>();
            // Attaches ClientCallback to the client handler; every negative message code used
            // below is handled there.
            Worker.registerCallback(Worker.getClientInstance(), new ClientCallback());
            GlobalOptions.init(context);
            ConnectivityUtil.init(context);
            NetworkTimeoutRetryUtil.getInstance();
            LogUtil.init(context);
            SpUtil.init(context);
            ContextRef.getInstance(context);
            LifeCycleUtil.registerLifeCycle(context);
            init = true;
            LogUtil.i(TAG, "OrbitSDK Version: " + Version.value);
            LogUtil.i(TAG, "base file folder: " + context.getExternalFilesDir(null));
            ReportInitialization.doInitially();
        }
    }

    public static void process(final String json, final DownloadJobCallback downloadJobCallback) {
        if (!init) {
            LogUtil.e(TAG, "not init");
            return;
        }
        // Parsing and dispatch run on the client handler, in order with the control messages
        // posted to it.
        Worker.getClientInstance().post(new Runnable() {
            @Override
            public void run() {
                try {
                    LogUtil.i(TAG, json);
                    JSONObject jsonObject = new JSONObject(json);
                    // Accepts either methodId or methodid. An unknown or missing method is ignored
                    // without any callback.
                    String method = jsonObject.optString("methodId", jsonObject.optString("methodid"));
                    if ("download".equalsIgnoreCase(method)) {
                        // start posts again, so the job is queued one handler pass later.
                        DownloadManager.start(jsonObject, downloadJobCallback);
                    } else if ("downloadcancel".equalsIgnoreCase(method)) {
                        String downloadId = jsonObject.optString("downloadid", "");
                        // With an id, only that download is cancelled, looking in the queue first;
                        // without one, every running job is cancelled.
                        if (!TextUtils.isEmpty(downloadId)) {
                            DownloadManager.cancelPendingTarget(downloadId, downloadJobCallback);
                        } else {
                            DownloadManager.cancelActive(downloadJobCallback);
                        }
                    } else if ("downloadqueueclear".equalsIgnoreCase(method)) {
                        DownloadManager.cancelPending(downloadJobCallback);
                    } else if ("downloadcancelall".equalsIgnoreCase(method)) {
                        DownloadManager.cancelAll(downloadJobCallback);
                    } else if ("downloadinit".equalsIgnoreCase(method)) {
                        DownloadManager.initConfig(jsonObject, downloadJobCallback);
                    } else if ("downloadsetoptions".equalsIgnoreCase(method)) {
                        DownloadManager.setOptions(jsonObject);
                    } else if ("downloadgetoptions".equalsIgnoreCase(method)
                            || "downloadversion".equalsIgnoreCase(method)) {
                        DownloadManager.getOptions(jsonObject, downloadJobCallback);
                    } else if ("downloadappendstart".equalsIgnoreCase(method)) {
                        DownloadManager.appendStart(jsonObject, downloadJobCallback);
                    } else if ("downloadappendend".equalsIgnoreCase(method)) {
                        DownloadManager.appendStop(downloadJobCallback);
                    } else if ("downloadappend".equalsIgnoreCase(method)) {
                        DownloadManager.append(jsonObject, downloadJobCallback);
                    } else if ("downloadappendcancel".equalsIgnoreCase(method)) {
                        DownloadManager.appendCancel(downloadJobCallback);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Malformed JSON, and JSON errors thrown by setOptions, getOptions or
                    // appendStart, are reported as InvalidParams.
                    CancelCallbackAdapter.callbackState(downloadJobCallback, ErrorState.InvalidParams);
                }
            }
        });
    }

    public static void start(final JSONObject jsonObject, final DownloadJobCallback downloadJobCallback) {
        if (!init) {
            LogUtil.e(TAG, "not init");
            return;
        }
        Worker.getClientInstance().post(new Runnable() {
            @Override
            public void run() {
                SubStore subStore = new SubStore(jsonObject, downloadJobCallback);
                // Checks both running and queued jobs. A repeated id is rejected and, when a
                // callback exists, reported as IdenticalDownloadId.
                if (hasIdenticalDownloadId(subStore)) {
                    if (downloadJobCallback != null) {
                        CancelCallbackAdapter.callbackState(downloadJobCallback, ErrorState.IdenticalDownloadId);
                    }
                } else {
                    queue.add(subStore);
                    // -201 asks ClientCallback to promote the queue head if a running slot is
                    // free.
                    Worker.getClientInstance().sendEmptyMessage(-201);
                }
            }
        });
    }

    /**
     * Builds a GroupTask from a queued entry, or returns null when the entry is rejected; rejected
     * tasks report through checkFail. Called only from -201, which then tries the next entry.
     */
    private static GroupTask produce(SubStore subStore) {
        final GroupTask groupTask = new GroupTask(subStore.jsonObject, subStore.callback);
        // idSet also covers ids that have left the queue but whose job has not yet finished.
        if (idSet.contains(groupTask.base.downloadid)) {
            groupTask.checkFail("duplicate downloadid: " + groupTask.base.downloadid);
            return null;
        }
        // check(false) must return Ready; any other state is passed to checkFail together with the
        // task's error text.
        ErrorState checkStat = groupTask.check(false);
        if (ErrorState.Ready != checkStat) {
            groupTask.checkFail(groupTask.error, checkStat);
            return null;
        }
        // The id is reserved only after all checks pass, so a rejected entry never blocks a later
        // one.
        idSet.add(groupTask.base.downloadid);
        groupTask.setTaskDoneCallback(new TaskDoneCallback() {
            @Override
            public void onDone() {
                // -202 removes the job from ingJob on the client handler and starts the next one;
                // the id is then freed for reuse.
                Message.obtain(Worker.getClientInstance(), -202, groupTask).sendToTarget();
                idSet.remove(groupTask.base.downloadid);
            }
        });
        return groupTask;
    }


    public static void initConfig(final JSONObject jsonObject, final DownloadJobCallback downloadJobCallback) {
        Worker.getClientInstance().post(new Runnable() {
            @Override
            public void run() {
                // Runs on the client handler. Only a model that fell back to defaults is reported,
                // as CfgFileDownloadFailed; a null model reports nothing.
                ConfigModel configModel = ConfigModel.createAndFetch(jsonObject);
                if (configModel != null && configModel.useDefault) {
                    ConfigFailCallbackAdapter.callbackState(downloadJobCallback, ErrorState.CfgFileDownloadFailed);
                }
            }
        });
    }

    /**
     * Applies the options on the calling thread, which is the client handler when called from
     * process.
     */
    public static void setOptions(final JSONObject params) throws JSONException {
        GlobalOptions.set(params);
    }


    /**
     * Fills the caller's params object with the current options and returns that same object
     * through onFinish. Without a callback, nothing is read.
     */
    public static void getOptions(JSONObject params, DownloadJobCallback downloadJobCallback) throws JSONException {
        if (downloadJobCallback != null) {
            GlobalOptions.get(params);
            downloadJobCallback.onFinish(params);
        }
    }


    public static void appendStop(DownloadJobCallback downloadJobCallback) {
        // ClientCallback handles -210 by cancelling the append-mode job, or by reporting
        // Stop_But_No_Appending.
        Message.obtain(Worker.getClientInstance(), -210, downloadJobCallback).sendToTarget();
    }


    public static void appendCancel(DownloadJobCallback downloadJobCallback) {
        // ClientCallback handles -213 by calling appendCancel on the append-mode job, or by
        // reporting Stop_But_No_Appending.
        Message.obtain(Worker.getClientInstance(), -213, downloadJobCallback).sendToTarget();
    }


    /**
     * Returns the first running job flagged appendmode, or null. With MAX_ING_CNT at 1, this is
     * the single running job when it is in append mode.
     */
    private static GroupTask getAppendedJob() {
        GroupTask groupTask = null;
        for (GroupTask task : ingJob) {
            if (task.base.appendmode) {
                groupTask = task;
                break;
            }
        }
        return groupTask;

    }


    /**
     * Unlike the other append messages, this one goes to the worker instance handler rather than
     * the client one.
     */
    public static void append(final JSONObject jsonObject, DownloadJobCallback downloadJobCallback) {
        Message.obtain(Worker.getWorkerInstance(), -211,
                new SubStore(jsonObject, downloadJobCallback))
                .sendToTarget();
    }


    public static void appendStart(JSONObject jsonObject, DownloadJobCallback downloadJobCallback) throws JSONException {
        // Writes appendmode into the caller's own JSON object before it is queued.
        jsonObject.putOpt("appendmode", true);
        Message.obtain(Worker.getClientInstance(), -212,
                new SubStore(jsonObject, downloadJobCallback))
                .sendToTarget();
    }


    /**
     * Handles every control message on the client handler. It is the only code that adds jobs to
     * ingJob or removes them.
     */
    private static class ClientCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case -201: // start the next queued job
                    // While a job runs, entries normally wait for -202. If the running job is in
                    // append mode, the head entry is taken off instead and rejected with
                    // Append_But_Has_Appending.
                    if (ingJob.size() >= MAX_ING_CNT) {
                        LogUtil.i(TAG, "max cnt reach");
                        if (getAppendedJob() != null) {
                            SubStore subStore = queue.poll();
                            if (subStore != null) {
                                CancelCallbackAdapter.callbackState(subStore.callback, ErrorState.Append_But_Has_Appending);
                            }
                        }
                    } else {
                        SubStore subStore = queue.poll();
                        if (subStore != null) {
                            GroupTask groupTask = produce(subStore);
                            if (groupTask != null) {
                                ingJob.add(groupTask);
                                groupTask.start();
                            } else {
                                // A rejected entry frees no slot, so -201 is sent again to try the
                                // next entry.
                                Worker.getClientInstance().sendEmptyMessage(-201);
                            }
                            // The entry is erased whether or not it produced a job.
                            subStore.erase();
                        }
                    }
                    break;
                case -202: // a job finished
                    GroupTask groupTask = (GroupTask) msg.obj;
                    ingJob.remove(groupTask);
                    // Handled inline rather than posted, so the next job starts in this same pass.
                    this.handleMessage(Message.obtain(Worker.getClientInstance(), -201));
                    break;
                case -203: // cancel running jobs
                    Iterator<GroupTask> it = ingJob.iterator();
                    boolean exist = false;
                    while (it.hasNext()) {
                        GroupTask next = it.next();
                        // Jobs in state -100 are skipped and stay in ingJob. Each other job is
                        // removed from the set before it is cancelled.
                        if (-100 != next.state) {
                            it.remove();
                            next.cancel();
                            exist = true;
                        }
                    }
                    if (!exist) {
                        CancelCallbackAdapter.callbackState((DownloadJobCallback) msg.obj, ErrorState.Cancel_But_No_Downloading);
                    }
                    break;
                case -204: // clear the waiting queue
                    exist = false;
                    // Each queued entry is cancelled. The callback then gets JobQueueClear if
                    // anything was removed, otherwise Cancel_But_No_Waiting.
                    while (!queue.isEmpty()) {
                        SubStore subStore = queue.poll();
                        if (subStore != null) {
                            subStore.cancel();
                            exist = true;
                        }
                    }
                    DownloadJobCallback downloadJobCallback = (DownloadJobCallback) msg.obj;
                    if (!exist) {
                        CancelCallbackAdapter.callbackState(downloadJobCallback, ErrorState.Cancel_But_No_Waiting);
                    } else {
                        CancelCallbackAdapter.callbackState(downloadJobCallback, ErrorState.JobQueueClear);
                    }
                    break;
                case -215: // cancel a queued job by id, falling back to running jobs
                    CancelTarget cancelTarget = (CancelTarget) msg.obj;
                    exist = false;
                    Iterator<SubStore> subStoreIterator = queue.iterator();
                    while (subStoreIterator.hasNext()) {
                        SubStore next = subStoreIterator.next();
                        // Every queued entry matching the id is removed, not only the first.
                        if (next != null && next.isTarget(cancelTarget.downloadid)) {
                            subStoreIterator.remove();
                            next.cancel();
                            exist = true;
                        }
                    }
                    downloadJobCallback = cancelTarget.callback;
                    if (!exist) {
                        // With no queued match, this falls back to running jobs by posting -214,
                        // so that answer comes in a later pass.
                        cancelIngTarget(cancelTarget);
                    } else {
                        // Queued matches are reported once, with the id and the state Cancel.
                        CancelCallbackAdapter.callbackStateWithId(cancelTarget.downloadid, downloadJobCallback, ErrorState.Cancel);
                    }
                    break;
                case -214: // cancel a running job by id
                    cancelTarget = (CancelTarget) msg.obj;
                    exist = false;
                    Iterator<GroupTask> iterator = ingJob.iterator();
                    while (iterator.hasNext()) {
                        groupTask = iterator.next();
                        // TextUtils.equals accepts null ids. A match is removed and cancelled, and
                        // only a miss is reported.
                        if (TextUtils.equals(cancelTarget.downloadid, groupTask.base.downloadid)) {
                            iterator.remove();
                            groupTask.cancel();
                            exist = true;
                        }
                    }
                    downloadJobCallback = cancelTarget.callback;
                    if (!exist) {
                        CancelCallbackAdapter.callbackStateWithId(cancelTarget.downloadid, downloadJobCallback, ErrorState.Cancel_But_No_Downloading);
                    }
                    break;
                case -211: // add a task to the appending job
                    SubStore subStore = (SubStore) msg.obj;
                    groupTask = getAppendedJob();
                    // Without an append-mode job, the request is rejected with
                    // Append_But_No_Appending.
                    if (groupTask == null) {
                        CancelCallbackAdapter.callbackState(subStore.callback, ErrorState.Append_But_No_Appending);
                    } else {
                        groupTask.appendTask(subStore.jsonObject);
                    }
                    subStore.erase();
                    break;
                case -212: // start an append-mode job
                    subStore = (SubStore) msg.obj;
                    // An append job may only start when nothing runs: an existing append job gives
                    // Append_But_Has_Appending, and any other running job gives
                    // Append_But_Has_Downloading.
                    if (getAppendedJob() != null) {
                        CancelCallbackAdapter.callbackState(subStore.callback, ErrorState.Append_But_Has_Appending);
                    } else {
                        if (!ingJob.isEmpty()) {
                            CancelCallbackAdapter.callbackState(subStore.callback, ErrorState.Append_But_Has_Downloading);
                        } else {
                            // Goes through the normal start path, including the duplicate-id check
                            // and the priority queue.
                            DownloadManager.start(subStore.jsonObject, subStore.callback);
                        }
                    }
                    subStore.erase();
                    break;
                case -210: // stop the appending job
                    groupTask = getAppendedJob();
                    if (groupTask == null) {
                        CancelCallbackAdapter.callbackState((DownloadJobCallback) msg.obj, ErrorState.Stop_But_No_Appending);
                    } else {
                        groupTask.cancel();
                    }
                    break;
                case -213: // cancel the appended tasks of the appending job
                    groupTask = getAppendedJob();
                    if (groupTask == null) {
                        CancelCallbackAdapter.callbackState((DownloadJobCallback) msg.obj, ErrorState.Stop_But_No_Appending);
                    } else {
                        groupTask.appendCancel();
                    }
                    break;
                case -205: // app switch
                    // Forwards the app switch, and in -206 the network switch, to each running
                    // job.
                    Iterator<GroupTask> iterator1 = ingJob.iterator();
                    while (iterator1.hasNext()) {
                        GroupTask next = iterator1.next();
                        next.appSwitch();
                    }
                    break;
                case -206: // network switch
                    iterator1 = ingJob.iterator();
                    while (iterator1.hasNext()) {
                        GroupTask next = iterator1.next();
                        next.networkSwitch();
                    }
                    break;
            }
            // Returning false lets the Handler's own handleMessage run after this callback.
            return false;
        }
    }


    public static void cancelActive(DownloadJobCallback downloadJobCallback) {
        if (!init) {
            LogUtil.e(TAG, "not init");
            return;
        }
        // Sent 20 ms late, so in cancelAll the -204 queue clear, sent at once, is handled first
        // and the queue is already empty when running jobs are cancelled.
        Worker.getClientInstance().sendMessageDelayed(Message.obtain(Worker.getClientInstance(), -203, downloadJobCallback), 20);
    }


    public static void cancelPending(DownloadJobCallback downloadJobCallback) {
        if (!init) {
            LogUtil.e(TAG, "not init");
            return;
        }
        Message.obtain(Worker.getClientInstance(), -204, downloadJobCallback).sendToTarget();
    }

    /**
     * Posts -214; -215 also ends up here when no queued entry matched.
     */
    public static void cancelIngTarget(CancelTarget cancelTarget) {
        if (!init) {
            LogUtil.e(TAG, "not init");
            return;
        }
        Message.obtain(Worker.getClientInstance(), -214, cancelTarget).sendToTarget();
    }


    public static void cancelPendingTarget(String downloadid, DownloadJobCallback downloadJobCallback) {
        if (!init) {
            LogUtil.e(TAG, "not init");
            return;
        }
        Message.obtain(Worker.getClientInstance(), -215,
                new CancelTarget(downloadid, downloadJobCallback))
                .sendToTarget();
    }


    /**
     * The same callback may receive two states, one for the queue and one for the running jobs.
     */
    public static void cancelAll(DownloadJobCallback downloadJobCallback) {
        cancelPending(downloadJobCallback);
        cancelActive(downloadJobCallback);
    }


    private final static Comparator<SubStore> comparator = new Comparator<SubStore>() {
        @Override
        public int compare(SubStore o1, SubStore o2) {
            // Example: priorities 5 and 2 give 2 − 5 = −3, so the priority-5 entry comes first.
            // Equal priorities with orders 3 and 7 give −4, so the earlier order wins.
            int s = o2.priority - o1.priority;
            if (s == 0) {
                return o1.order - o2.order;
            } else {
                return s;
            }
        }
    };


    /**
     * Running jobs are compared by their id string and queued entries by SubStore's own
     * comparison; the first match returns true.
     */
    public static boolean hasIdenticalDownloadId(SubStore subStore) {
        Iterator<GroupTask> iterator = ingJob.iterator();
        while (iterator.hasNext()) {
            String id = iterator.next().base.downloadid;
            if (subStore.identicalDownloadId(id)) {
                return true;
            }
        }

        Iterator<SubStore> subIterator = queue.iterator();
        while (subIterator.hasNext()) {
            SubStore next = subIterator.next();
            if (next.identicalDownloadId(subStore)) {
                return true;
            }
        }
        return false;
    }


    public static String getCurrentSessionId() {
        // Before init the set does not exist, so an empty string is returned.
        if (DownloadManager.ingJob == null) {
            return "";
        }

        Iterator<GroupTask> iterator = DownloadManager.ingJob.iterator();
        while (iterator.hasNext()) {
            GroupTask next = iterator.next();
            // Returns the session of the first running job not in state -100; if there is none, an
            // empty string follows.
            if (-100 != next.state) {
                return next.sessionId.value();
            }
        }

        return "";
    }

    /**
     * Set by init on every call and read through debugOpen.
     */
    private static boolean debug = false;

    public static boolean debugOpen() {
        return debug;
    }
}
