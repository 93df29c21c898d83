/*
 * Counts one task's mirror retries and backup-resolve retries and caps its write retries; the
 * fields are plain and unsynchronized.
 */
package com.dev.downloader.model;

/**
 * Retry state of one task: mirror retries, resolve (backup client) retries and write retries.
 */
public class RetryModel {
    private static final short MAX_WRITE_RETRY = 3;

    private short retryCnt = 0;
    private short resolveCnt = 0;
    private short writeCnt = 0;
    private boolean resolveMode = false;
    private boolean failed = false;

    public boolean inRetryState() {
        return 0 < retryCnt;
    }

    public short retryState() {
        return retryCnt;
    }

    public void markRetryState() {
        ++retryCnt;
    }

    public boolean isResolveMode() {
        return resolveMode;
    }

    public void markResolveMode() {
        resolveMode = true;
        ++resolveCnt;
    }

    public short resolveModeRetry() {
        return resolveCnt;
    }

    public void markRetryFailState() {
        failed = true;
    }

    public boolean writeRetry() {
        // The comparison uses writeCnt before it is incremented, so calls return true at counts 0,
        // 1 and 2 and false afterwards until reset. A marked failure makes the result false at
        // once without counting.
        return !failed && MAX_WRITE_RETRY > writeCnt++;
    }

    public void reset() {
        writeCnt = 0;
    }
}
