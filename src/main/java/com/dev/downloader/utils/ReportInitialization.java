/*
 * At init, on the logger worker, resends every failed report and then each report kept under the
 * ids in KEY_STORE_IDS.
 */
package com.dev.downloader.utils;

import android.text.TextUtils;
import android.util.Base64;

import com.dev.downloader.model.ReportInfo;
import com.dev.downloader.task.ReportTask;
import com.dev.downloader.thread.Worker;

/**
 * At init, sends again the reports that failed and those of jobs that did not end.
 */
public class ReportInitialization {
    public static void doInitially() {
        Worker.getLoggerInstance().post(new Runnable() {
            @Override
            public void run() {
                ReportTask.resendAll();
                // Each kept report is stored as Base64 text under its id.
                for (String id : ReportInfo.idToSet(SpUtil.getString(ReportInfo.KEY_STORE_IDS, ""))) {
                    String saved = SpUtil.getString(id, null);
                    // An id is dropped, together with its stored value, when nothing is stored
                    // under it or its resend succeeds; a failed resend keeps it for the next init.
                    if (TextUtils.isEmpty(saved)
                            || ReportTask.resend(new String(Base64.decode(saved, Base64.NO_WRAP)))) {
                        // The id set is read again on each pass so that removals made earlier in
                        // the loop are not lost.
                        java.util.Set<String> ids = ReportInfo.idToSet(SpUtil.getString(ReportInfo.KEY_STORE_IDS, ""));
                        ids.remove(id);
                        SpUtil.append(id, null, ReportInfo.KEY_STORE_IDS, ReportInfo.idToString(ids));
                    }
                }
            }
        });
    }
}
