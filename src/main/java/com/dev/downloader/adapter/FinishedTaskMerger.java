/*
 * Buffers events under its own lock and sends them through the adapter outside that lock, so other
 * threads can keep adding while a batch is delivered. The scheduled flag allows at most one
 * onConclude request per batch. conclude clears the flag whether it is reached by that request, by
 * a full batch, or by CallbackAdapter.cbProgress.
 */
package com.dev.downloader.adapter;

import com.dev.downloader.model.BaseModel;
import com.dev.downloader.thread.Worker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Holds the per-file finish events of a job and hands them on together: every
 * [callback_finish_interval] ms, or as soon as [callback_finish_count] of them wait.
 */
public class FinishedTaskMerger {
    private final CallbackAdapter adapter;
    private final BaseModel base;
    private final List<JSONObject> pending = new ArrayList<>();
    private boolean scheduled = false;

    FinishedTaskMerger(CallbackAdapter adapter, BaseModel base) {
        this.adapter = adapter;
        this.base = base;
    }

    public int getCallbackFinishInterval() {
        return base.callbackFinishInterval;
    }

    void add(JSONObject event) {
        boolean full;
        synchronized (this) {
            pending.add(event);
            // A count of 0 or less disables flushing by size. With a count of 10, the tenth
            // waiting event flushes at once without scheduling.
            full = 0 < base.callbackFinishCount && pending.size() >= base.callbackFinishCount;
            if (!full && !scheduled && 0 < base.callbackFinishInterval) {
                scheduled = true;
                Worker.getWorkerInstance().onConclude(this);
            }
        }
        if (full) {
            conclude();
        }
    }

    public void conclude() {
        List<JSONObject> events;
        synchronized (this) {
            scheduled = false;
            events = new ArrayList<>(pending);
            pending.clear();
        }
        for (JSONObject event : events) {
            adapter.send(event);
        }
    }
}
