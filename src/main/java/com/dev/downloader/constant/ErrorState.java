/*
 * Lists download outcomes, progress events and internal statuses as constants carrying a numeric
 * code, an optional event name and a description. Several constants share the same code, so the
 * code alone does not identify a constant. Constants with the same fn share one event name, and
 * constants whose fn is null have no event name of their own.
 */
package com.dev.downloader.constant;

/**
 * download errorState.
 */
public enum ErrorState {
    /**
     * Terminal job results all use the __DOWNLOAD_END__ event and differ only by code: 0 success,
     * 1 general failure, 12 cancel, 5 storage, 15 network.
     */
    JobSucDone(0, "__DOWNLOAD_END__", "successfully finished"),
    JobFailDone(1, "__DOWNLOAD_END__", "finished with failure"),
    JobCancel(12,"__DOWNLOAD_END__","download cancel"),
    JobFailDoneForStorage(5,"__DOWNLOAD_END__","failure for invalid storage"),
    JobFailDoneForNetwork(15, "__DOWNLOAD_END__", "failure for network exception"),

    JobQueueClear(0,"__DOWNLOAD_QUEUE_CLEAR__","download queue cleared"),
    JobStart(-1, "__DOWNLOAD_START__", "download start"),
    /**
     * Per-file results from here on have no event name; SpaceNotEnough reuses code 5 from
     * JobFailDoneForStorage, and both memory errors share code 9.
     */
    Success(0, null, "download suc"),

    LinkError(1, null, "link error"),
    SizeError(2, null, "size error"),
    HashError(3, null, "md5 or hash error"),
    WriteFileError(4, null, "write file error"),
    SpaceNotEnough(5, null, "storage not enough"),
    InternalMemoryNotEnough(9, null, "internal memory not enough"),


    SingleFileTooLargeForInternalMemory(9, null, "file too large for memory"),

    UnknownError(11, null, "unknown error"),
    Unauthorized(401, null, "Unauthorized"),


    /**
     * Cancel and append-control states; the 1001 to 1006 codes mark requests that found no
     * matching job or found a conflicting one.
     */
    Cancel(0, "__DOWNLOAD_CANCEL__", "download cancel"),
    AppendCancel(0, "__DOWNLOAD_CANCEL__", "append mode download cancel"),
    AppendCancelForNetwork(0, "__DOWNLOAD_CANCEL__", "append mode download cancel for network exception"),
    Cancel_But_No_Downloading(1001, "__DOWNLOAD_CANCEL__", "no downloading jobs"),
    Cancel_But_No_Waiting(1002, "__DOWNLOAD_QUEUE_CLEAR__", "no queuing jobs"),
    Stop_But_No_Appending(1003, "__DOWNLOAD_APPEND_ERROR__", "no appending job"),
    Append_But_No_Appending(1004, "__DOWNLOAD_APPEND_ERROR__", "no appending job"),
    Append_But_Has_Appending(1005, "__DOWNLOAD_APPEND_ERROR__", "already has appending job"),
    Append_But_Has_Downloading(1006, "__DOWNLOAD_APPEND_ERROR__", "already has download job"),
    ReadContentTimeout(1, null, "read timeout"),

    /**
     * These three share code 14 and the __DOWNLOAD_PARAMS_ERROR__ event, as does
     * InternalMemoryNotEnoughForJob, so only desc tells them apart.
     */
    InvalidParams(14, "__DOWNLOAD_PARAMS_ERROR__", "invalid download param"),
    IdenticalDownloadId(14, "__DOWNLOAD_PARAMS_ERROR__", "already has task with identical download id"),
    NoDownfileOrDownlist(14, "__DOWNLOAD_PARAMS_ERROR__", "invalid downfile or downlist"),

    CfgFileDownloadFailed(0, "__DOWNLOAD_CONFIG_ERROR__", "get config file error"),
    InvalidDomain(1, "__DOWNLOAD_DNS_RESOLVE_FAIL__", "invalid domain or dns fail"),
    DnsTimeout(1, null, "dns timeout"),

    CertificateError(1, null, "certificate error"),

    DownloadRetry(0, "__DOWNLOAD_RETRY__", "download retry"),
    InternalMemoryNotEnoughForJob(14, "__DOWNLOAD_PARAMS_ERROR__", "memory limit exceed"),
    NetworkLost(0, "__DOWNLOAD_NETWORK_LOST__", "network lost or link reset"),
    SpaceNotEnoughForJob(0, "__DOWNLOAD_STORAGE_ERROR__", "storage not enough"),
    LocalCheck(0, "__DOWNLOAD_LOCAL_CHECK__", "checking local files"),
    JobRequestStart(0, "__DOWNLOAD_REQUEST_START__", "download request start"),

    /**
     * Internal markers with neither event name nor description, so both fn and desc are null for
     * them.
     */
    Ready(-99, null, null),
    WriteRetry(-100, null, null),
    MultiRangeError(-101, null, null),
    InTheMiddle(10, null, null);

    public short code;  // error code
    public String fn;   // corresponding event name
    public String desc; // error description

    /**
     * The int code is narrowed to short; every code used here, from -101 to 1006, fits without
     * change.
     */
    ErrorState(final int code, final String fn, final String desc) {
        this.code = (short)code;
        this.fn = fn;
        this.desc = desc;
    }

}
