/*
 * Serialises download task events and statistics reports onto Android Handler threads. There are
 * three lazily created singletons: the worker and logger instances each own a HandlerThread, and
 * the main instance runs on the main looper. The public methods only post messages. handleMessage
 * then runs on the handler's thread: it binds that thread to a CPU group when the global mode
 * requires it, dispatches by message code to ItemTask, FinishedTaskMerger, ReportInfo or
 * ReportTask, and then passes the same message to every registered callback. Report messages
 * replace earlier pending ones of the same kind.
 */
package com.dev.downloader.thread;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.dev.downloader.adapter.FinishedTaskMerger;
import com.dev.downloader.io.AbstractResponseIo;
import com.dev.downloader.model.GlobalOptions;
import com.dev.downloader.model.ReportInfo;
import com.dev.downloader.model.ReportInfoStore;
import com.dev.downloader.model.ThreadBoundRecord;
import com.dev.downloader.task.ItemTask;
import com.dev.downloader.task.ReportTask;
import com.dev.downloader.utils.LogUtil;
import com.netease.ntunisdk.cpubound.CpuBound;

import java.util.HashSet;
import java.util.Set;

public class Worker extends Handler {

    private static final String TAG = Worker.class.getSimpleName();

    /**
     * volatile is needed for the double-checked locking in the getters, so no thread sees a Worker
     * reference before its construction is complete.
     */
    private static volatile Worker worker;
    private static volatile Worker logger;
    private static volatile Worker main;

    /**
     * Global CPU binding mode for all handler threads; each Worker compares it with its own mode
     * on every message.
     */
    public static GlobalOptions.Mode boundToCpuMode = GlobalOptions.Mode.Default;

    /**
     * Null for the main instance, so destroy never quits the main looper.
     */
    private final HandlerThread handlerThread;

    /**
     * Created on the first registerCallback and never cleared; as a HashSet it delivers each
     * callback once, in no fixed order.
     */
    private Set<Callback> callbackSet;
    /**
     * Mode this instance's thread was last bound to. It starts null, so the first message tries to
     * bind unless the global mode is None.
     */
    private GlobalOptions.Mode mode;

    public static Worker getWorkerInstance(){
        if(null==worker){
            synchronized (Worker.class){
                if(null==worker){
                    HandlerThread thread = new HandlerThread(TAG);
                    thread.start();
                    worker = new Worker(thread, thread.getLooper());
                }
            }
        }
        return worker;
    }

    /**
     * Returns the same instance as getWorkerInstance, so client and worker messages share one
     * thread.
     */
    public static Worker getClientInstance() {
        return getWorkerInstance();
    }

    public static Worker getLoggerInstance(){
        if(null==logger){
            synchronized (Worker.class){
                if(null==logger) {
                    HandlerThread thread =new HandlerThread(TAG+"_logger");
                    thread.start();
                    logger =new Worker(thread,thread.getLooper());
                }
            }
        }
        return logger;
    }

    public static Worker getMainInstance(){
        if(null==main){
            synchronized (Worker.class){
                if(null==main) {
                    main =new Worker(null,Looper.getMainLooper());
                }
            }
        }
        return main;
    }
    /**
     * Registers a callback that also receives every message handled by the worker.
     */
    public static void registerCallback(Worker hProcess,Callback callback){
        // A null callback is ignored, though the set is still created; adding a callback that is
        // already registered has no effect.
        if(null==hProcess.callbackSet){
            hProcess.callbackSet=new HashSet<>();
        }
        if(null!=callback) {
            hProcess.callbackSet.add(callback);
        }
    }

    private Worker(HandlerThread hThread,Looper looper){
        super(looper);
        handlerThread=hThread;
    }

    public static void changeMode(GlobalOptions.Mode mode) {
        // Updates the mode in all three holders at once; Worker threads pick it up on their next
        // message in toBound.
        boundToCpuMode  = mode;
        DlThreadPoolExecutor.boundToCpuMode = mode;
        AbstractResponseIo.boundToCpuMode = mode;
    }

    private static void destroyAll(){
        // Keeps the registered callbacks, replaces the worker thread with a new one and hands the
        // callbacks over. Delayed messages on the old thread are dropped by the quit and are not
        // moved.
        Set<Callback> callbackSet = worker.callbackSet;
        worker.destroy();
        worker=null;
        Worker.getWorkerInstance();
        worker.callbackSet=callbackSet;
    }

    private void destroy(){
        if(null!=handlerThread){
            // quitSafely, available from API 18, still handles messages that are already due;
            // older versions fall back to quit, which drops everything pending.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR2) {
                handlerThread.quitSafely();
            }else{
                handlerThread.quit();
            }
        }
    }

    //************************** item task ********************************/
    public void onProgress(ItemTask task){
        Message.obtain(this,MSG_TASK_DOWNLOAD_PROGRESS,task).sendToTarget();
    }

    public void onFinish(ItemTask task){
        Message.obtain(this, MSG_TASK_DOWNLOAD_FINISH,task).sendToTarget();
    }

    public void onSyncFinish(ItemTask task) {
        // Runs onFinish directly on the calling thread, so no CPU binding happens and registered
        // callbacks are not notified.
        task.onFinish();
    }

    public void onError(ItemTask task){
        Message.obtain(this, MSG_TASK_DOWNLOAD_ERROR,task).sendToTarget();
    }

    public void onConclude(FinishedTaskMerger merger) {
        // Delivery is delayed by the merger's own finish interval.
        sendMessageDelayed(Message.obtain(this, MSG_TASK_DOWNLOAD_CONCLUDE, merger)
                , merger.getCallbackFinishInterval());
    }

    //retry after 2 seconds
    public void retry(ItemTask task){
        sendMessageDelayed(Message.obtain(this, MSG_TASK_DOWNLOAD_RETRY, task),
                2000L);
    }
    public void modeRetry(ItemTask task, boolean batchRetry){
        // batchRetry only picks the message code; both codes reach modeRestart, with true for the
        // batch code.
        sendMessage(Message.obtain(this,batchRetry?MSG_TASK_MODE_BATCH_RETRY:MSG_TASK_MODE_RETRY,task));
    }

    public void onNetworkLost(ItemTask task){
        Message.obtain(this, MSG_TASK_NETWORK_LOST,task).sendToTarget();
    }

    public void onSpaceNotEnough(ItemTask task){
        Message.obtain(this, MSG_TASK_SPACE_NOT_ENOUGH,task).sendToTarget();
    }

    //************************** statistic report task ********************************/
    public void reportOnStart(ReportInfo reportInfo){
        Message.obtain(this, MSG_REPORT_START,reportInfo).sendToTarget();
    }

    public void reportOnEnd(ReportInfo reportInfo){
        // Pending save and in-progress messages are dropped first, so none of them runs after the
        // end report is queued.
        removeMessages(MSG_REPORT_SAVE_ING);
        removeMessages(MSG_REPORT_ING);

        Message.obtain(this, MSG_REPORT_END,reportInfo).sendToTarget();
    }

    public void saveIngReportDelay(ReportInfo reportInfo) {
        // Debounced: each call replaces the pending save, so the record is saved
        // PERIOD_UPDATE_DELAY after the last call.
        removeMessages(MSG_REPORT_SAVE_ING);
        sendMessageDelayed(Message.obtain(this, MSG_REPORT_SAVE_ING, reportInfo), ReportInfo.PERIOD_UPDATE_DELAY);
    }

    public void saveIngReport(ReportInfo reportInfo) {
        removeMessages(MSG_REPORT_SAVE_ING);
        Message.obtain(this, MSG_REPORT_SAVE_ING, reportInfo).sendToTarget();
    }

    public void reportOnIng(ReportInfo reportInfo){
        // Only the newest in-progress report stays queued.
        removeMessages(MSG_REPORT_ING);
        Message.obtain(this, MSG_REPORT_ING,reportInfo).sendToTarget();
    }

    public void reportOnAc(ReportInfo reportInfo) {
        removeMessages(MSG_REPORT_SAVE_ING);
        removeMessages(MSG_REPORT_ING);
        // Wraps the info in a ReportInfoStore; the handler reads its info and json fields and
        // sends that json as the append-cancel report.
        Message.obtain(this, MSG_AP_APPEND_CANCEL, new ReportInfoStore(reportInfo)).sendToTarget();
    }

    private void toBound(){
        // Runs before every message, but binds only when the global mode differs from this
        // thread's last bound mode and is not None.
        if( mode != boundToCpuMode && GlobalOptions.Mode.None != boundToCpuMode) {
            try {
                boolean bind = false;
                if (GlobalOptions.Mode.Default == boundToCpuMode) {
                    // Default binds nothing but still counts as success, so the mode is recorded.
                    bind = true;
                    LogUtil.i(getClass().getSimpleName(), "Default, do nothing");
                } else if (GlobalOptions.Mode.Low == boundToCpuMode) {
                    bind = CpuBound.bindToLowerCpu();
                    LogUtil.i(getClass().getSimpleName(), "bindToLowerCpu=" + bind);
                } else {
                    bind = CpuBound.bindToHigherCpu();
                    LogUtil.i(getClass().getSimpleName(), "bindToHigherCpu=" + bind);
                }
                // Only a successful bind records the mode, so a failed attempt is retried on the
                // next message.
                if(bind){
                    mode = boundToCpuMode;
                    ThreadBoundRecord.bound(boundToCpuMode);
                }
            } catch(Throwable th){
                LogUtil.w(getClass().getSimpleName(), th+"");
            }
        }
    }

    @Override
    public void handleMessage(Message msg) {
        toBound();

        int what=msg.what;
        // Unknown codes fall through the switch and still reach the registered callbacks below.
        switch (what){
            case MSG_TASK_DOWNLOAD_PROGRESS:
                ((ItemTask)msg.obj).onProgress();
                break;
            case MSG_TASK_DOWNLOAD_FINISH:
                ((ItemTask) msg.obj).onFinish();
                break;
            case MSG_TASK_DOWNLOAD_ERROR:
                ((ItemTask) msg.obj).onError();
                break;
            case MSG_TASK_DOWNLOAD_RETRY://retry
                ((ItemTask) msg.obj).restart();
                break;
            case MSG_TASK_MODE_RETRY://retry with new mode
            case MSG_TASK_MODE_BATCH_RETRY:
                ((ItemTask)msg.obj).modeRestart(MSG_TASK_MODE_BATCH_RETRY==msg.what);
                break;
            case MSG_TASK_NETWORK_LOST:
                ((ItemTask)msg.obj).onNetworkLost();
                break;
            case MSG_TASK_DOWNLOAD_CONCLUDE:
                FinishedTaskMerger merger = (FinishedTaskMerger)msg.obj;
                merger.conclude();
                break;
            case MSG_TASK_SPACE_NOT_ENOUGH:
                ((ItemTask)msg.obj).onSpaceNotEnough();
                break;
            case MSG_REPORT_START:
                new ReportTask((ReportInfo)msg.obj).postOnStart();
                break;
            case MSG_REPORT_END:
                // Removed again here because such messages may have been queued between
                // reportOnEnd and this point.
                removeMessages(MSG_REPORT_SAVE_ING);
                removeMessages(MSG_REPORT_ING);

                new ReportTask((ReportInfo)msg.obj).postOnEnd();
                break;
            case MSG_REPORT_SAVE_ING:
                ((ReportInfo)msg.obj).saveSelf();
                break;
            case MSG_REPORT_ING:
                // A pending save is dropped because sending the in-progress report makes
                // ReportTask.start erase the stored record for this state.
                removeMessages(MSG_REPORT_SAVE_ING);
                new ReportTask((ReportInfo)msg.obj).postOnIng();
                break;
            case MSG_AP_APPEND_CANCEL:
                ReportInfoStore store = (ReportInfoStore) msg.obj;
                new ReportTask(store.info).postOnAppendCancel(store.json);
                break;
        }
        // Registered callbacks see every message after the built-in handling, including codes
        // already handled above.
        if (null != callbackSet) {
            for (Callback subs : callbackSet) {
                if(null!=subs)
                subs.handleMessage(msg);
            }
        }
    }

    /**
     * Message codes must stay distinct across both groups, since one switch dispatches them and
     * the callbacks receive the same values.
     */
    private static final int MSG_REPORT_START=-301;
    private static final int MSG_REPORT_END=-302;
    private static final int MSG_REPORT_ING=-304;
    private static final int MSG_REPORT_SAVE_ING=-303;
    private static final int MSG_AP_APPEND_CANCEL=-305;

    private static final int MSG_TASK_DOWNLOAD_FINISH=2;
    private static final int MSG_TASK_DOWNLOAD_CONCLUDE=4;
    private static final int MSG_TASK_DOWNLOAD_ERROR=3;
    private static final int MSG_TASK_DOWNLOAD_PROGRESS=1;
    private static final int MSG_TASK_DOWNLOAD_RETRY=-100;
    private static final int MSG_TASK_MODE_RETRY=-101;
    private static final int MSG_TASK_MODE_BATCH_RETRY=-102;
    private static final int MSG_TASK_NETWORK_LOST=-106;
    private static final int MSG_TASK_SPACE_NOT_ENOUGH=-107;
}
