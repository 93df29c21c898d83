/*
 * Holds one queued download job's JSON and callback, with a creation order and a priority fixed at
 * construction. Matches are made by downloadid, and cancel reports the cancelled state before
 * dropping both references.
 */
package com.dev.downloader.model;

import android.text.TextUtils;

import com.dev.downloader.adapter.CancelCallbackAdapter;
import com.dev.downloader.callback.DownloadJobCallback;
import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.utils.OrderGenerator;

import org.json.JSONObject;

public class SubStore {

    public JSONObject jsonObject;
    public DownloadJobCallback callback;
    public final int order;
    public final short priority;
    public final String downloadid;

    public SubStore(JSONObject jobj, DownloadJobCallback cb) {
        jsonObject = jobj;
        callback = cb;

        // A shared counter gives each instance its place in creation sequence.
        order = OrderGenerator.incrementAndGet();
        // A missing "priority" key falls back to the default, and the value is narrowed to short.
        priority = (short) jobj.optInt("priority", BaseModel.getDefaultPriority());

        downloadid = jobj.optString("downloadid");
    }

    /**
     * Reads the id from the current JSON rather than the downloadid field cached at construction.
     */
    public boolean isTarget(String downloadid) {
        String id = jsonObject.optString("downloadid");
        return TextUtils.equals(id, downloadid);
    }

    public boolean identicalDownloadId(String dId) {
        return TextUtils.equals(this.downloadid, dId);
    }

    public boolean identicalDownloadId(final SubStore another) {
        return another.identicalDownloadId(downloadid);
    }

    public void cancel() {
        try {
            JSONObject retObj = new JSONObject();

            retObj.putOpt("downloadid", jsonObject.optString("downloadid"));

            // When the job has no orbitid, a new one is built from a new session id.
            String orbitId = jsonObject.optString("orbitid", OrbitId.newInstance(SessionId.newInstance()).value());
            retObj.putOpt("orbitid", orbitId);

            // If the callback throws, the exception is swallowed and erase is skipped, so the
            // references remain.
            CancelCallbackAdapter.callbackState(retObj, callback, ErrorState.Cancel);
            erase();
        } catch (Exception ignored) {

        }
    }

    public void erase() {
        jsonObject = null;
        callback = null;
    }

}
