/*
 * Builds each callback event from the job's GroupTask (download id, orbit id, type) and from each
 * ItemTask's counters, then delivers it through the synchronized send. When the job's base asks
 * for a group callback, file events go to a FinishedTaskMerger that batches them. Each progress
 * event flushes that batch first, so queued file events reach the callback before the progress
 * that counts them. Progress events are throttled by callbackInterval. They also drive an optional
 * system notification, which onJobStart creates.
 */
package com.dev.downloader.adapter;

import android.text.TextUtils;
import android.util.Base64;

import com.dev.downloader.callback.DownloadJobCallback;
import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.plugin.NotificationProgress;
import com.dev.downloader.task.GroupTask;
import com.dev.downloader.task.ItemTask;
import com.dev.downloader.utils.LogUtil;

import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns the state events of a job into the JSON events of its callback:
 * {filename, filepath (the file, or the event name), code, error, downloadid, orbitid, ...}.
 * A file that finishes or fails, and a cancel, are handed on to GroupTask.taskDone, which ends the job.
 */
public class CallbackAdapter {
    private static final String TAG = "CallbackAdapter";
    private static final String PROGRESS = "__DOWNLOAD_PROGRESS__";

    private final GroupTask group;
    private final DownloadJobCallback callback;
    private final FinishedTaskMerger merger;
    private NotificationProgress notification;
    private long lastProgress = 0;

    public CallbackAdapter(GroupTask group, DownloadJobCallback callback) {
        this.group = group;
        this.callback = callback;
        // With no merger, fileEvent sends each file event directly.
        this.merger = group.base.useGroupCallback() ? new FinishedTaskMerger(this, group.base) : null;
    }

    /**
     * filepath is first set to the event name, and newFileEvent overwrites it with the real path.
     * A null desc becomes "" so the error key is always present, since putOpt skips null values.
     */
    static void putState(JSONObject result, String filename, ErrorState state) throws JSONException {
        result.putOpt("filename", filename);
        result.putOpt("filepath", filename);
        result.putOpt("code", state.code);
        result.putOpt("error", null == state.desc ? "" : state.desc);
    }

    private JSONObject newEvent(String filename, ErrorState state) {
        JSONObject result = new JSONObject();
        try {
            putState(result, filename, state);
            result.putOpt("downloadid", group.base.downloadid);
            result.putOpt("orbitid", group.orbitId.value());
            result.putOpt("type", group.base.getType());
        } catch (JSONException e) {
            LogUtil.e(TAG, "" + e);
        }
        return result;
    }

    private JSONObject newFileEvent(ItemTask it, ErrorState state) {
        JSONObject result = newEvent(it.downFile.filepathOrigin, state);
        try {
            result.putOpt("filepath", it.downFile.filepath);
            result.putOpt("targeturl", it.downFile.targeturl);
            result.putOpt("bytes", it.bytesRead);
            result.putOpt("size", it.bytesTotal);
            // Content is only attached to a successful rammode file that has bytes; NO_WRAP keeps
            // the Base64 on one line.
            if (group.base.rammode && null != it.bytes && ErrorState.Success == state) {
                result.putOpt("content", Base64.encodeToString(it.bytes, Base64.NO_WRAP));
            }
        } catch (JSONException e) {
            LogUtil.e(TAG, "" + e);
        }
        return result;
    }

    /**
     * Synchronized so that events coming from different threads reach the callback one at a time.
     */
    synchronized void send(JSONObject result) {
        if (null != callback) {
            callback.onFinish(result);
        }
    }

    private Collection<ItemTask> tasks() {
        // In appendmode progress is taken from appendedItemTasks; the result may be null, which
        // cbProgress checks.
        return group.base.appendmode ? group.appendedItemTasks : group.itemTasks;
    }

    public void onJobStart() {
        if (!group.base.notificationOff) {
            NotificationProgress np = new NotificationProgress(group.base.downloadid,
                    0 < group.base.callbackInterval ? group.base.callbackInterval : 1000);
            notification = np.ready() ? np : null;
        }
        send(newEvent(ErrorState.JobStart.fn, ErrorState.JobStart));
    }

    public void onLocalCheck() {
        send(newEvent(ErrorState.LocalCheck.fn, ErrorState.LocalCheck));
    }

    public void onRequestStart() {
        send(newEvent(ErrorState.JobRequestStart.fn, ErrorState.JobRequestStart));
    }

    public void onProgress() {
        long now = System.currentTimeMillis();
        // Example: interval 500, last event at 1000, a tick at 1400 is skipped and a tick at 1500
        // sends. lastProgress starts at 0, so the first tick always passes. An interval of 0 or
        // less turns off tick-driven sends.
        if (0 < group.base.callbackInterval && now - lastProgress >= group.base.callbackInterval) {
            lastProgress = now;
            cbProgress();
        }
    }

    /** sends the batched file events, then the job's progress. */
    public void cbProgress() {
        if (null != merger) {
            merger.conclude();
        }
        long bytes = 0;
        long size = 0;
        Collection<ItemTask> tasks = tasks();
        if (null != tasks) {
            for (ItemTask it : tasks) {
                bytes += it.bytesRead;
                size += it.bytesTotal;
            }
        }
        // The notification is updated before the interval check, so a direct call still refreshes
        // it when JSON progress is off.
        if (null != notification) {
            notification.update(bytes, size);
        }
        if (0 >= group.base.callbackInterval) {
            return;
        }
        JSONObject result = newEvent(PROGRESS, ErrorState.InTheMiddle);
        try {
            result.putOpt("bytes", bytes);
            result.putOpt("size", size);
            result.putOpt("finished", group.finishCnt.get());
            result.putOpt("total", null == tasks ? 0 : tasks.size());
        } catch (JSONException e) {
            LogUtil.e(TAG, "" + e);
        }
        send(result);
    }

    public void onFinish(ItemTask it) {
        fileEvent(newFileEvent(it, ErrorState.Success));
        // The file's event is sent or queued before taskDone, which may end the job.
        group.taskDone(ErrorState.Success);
    }

    public void onError(ItemTask it, ErrorState state) {
        // A null task means a job-level error, reported under the state's own name. Only the two
        // cancel states reach taskDone; other states are just reported.
        if (null == it) {
            send(newEvent(state.fn, state));
            if (ErrorState.Cancel == state || ErrorState.AppendCancel == state) {
                group.taskDone(state);
            }
            return;
        }
        fileEvent(newFileEvent(it, state));
        group.taskDone(state);
    }

    private void fileEvent(JSONObject result) {
        if (null != merger) {
            merger.add(result);
        } else {
            send(result);
        }
    }

    /** a job event; the job's end also ends its notification. */
    public void cbFinish(ItemTask it, ErrorState state) {
        // With a task, only the file event is emitted, without taskDone.
        if (null != it) {
            fileEvent(newFileEvent(it, state));
            return;
        }
        // Matching is by fn rather than identity, so any state sharing JobSucDone's name ends the
        // notification, but only JobSucDone itself counts as success.
        if (TextUtils.equals(ErrorState.JobSucDone.fn, state.fn) && null != notification) {
            notification.finish(ErrorState.JobSucDone == state);
        }
        JSONObject result = newEvent(state.fn, state);
        // For a non-zero code the group's error is appended, e.g. "desc: error", replacing the
        // plain desc.
        if (!TextUtils.isEmpty(group.error) && 0 != state.code) {
            try {
                result.putOpt("error", state.desc + ": " + group.error);
            } catch (JSONException ignored) {
            }
        }
        send(result);
    }

    public void onNetworkLost() {
        send(newEvent(ErrorState.NetworkLost.fn, ErrorState.NetworkLost));
    }

    public void onDownloadRetry(short retry) {
        JSONObject result = newEvent(ErrorState.DownloadRetry.fn, ErrorState.DownloadRetry);
        try {
            result.putOpt("retry", retry);
        } catch (JSONException ignored) {
        }
        send(result);
    }

    public void onSpaceNotEnough() {
        send(newEvent(ErrorState.SpaceNotEnoughForJob.fn, ErrorState.SpaceNotEnoughForJob));
    }
}
