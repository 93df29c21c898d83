package com.dev.downloader.model;

/**
 * A report taken at the moment of an append cancel, before the counters are reset.
 */
public class ReportInfoStore {
    public final ReportInfo info;
    public final String json;

    public ReportInfoStore(ReportInfo info) {
        this.info = info;
        this.json = info.getAppendCancelJson();
    }
}
