/*
 * Maps the IOException of a failed request to the task's finish state.
 */
package com.dev.downloader.utils;

import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.task.ItemTask;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

/**
 * The finish state of a task whose request failed.
 */
public class ErrorStateUtil {
    public static void setErrorCode(ItemTask task, IOException e) {
        // A task whose state is 12, or that was already cancelled, keeps its finish state.
        if (12 == task.state || ErrorState.Cancel == task.finishState) {
            return;
        }
        if (e instanceof UnknownHostException) {
            // A host lookup that failed with a message containing "timeout" counts as a DNS
            // timeout; any other lookup failure counts as an invalid domain.
            task.finishState = Utils.containsIgnoreCase(e.getMessage(), "timeout")
                    ? ErrorState.DnsTimeout : ErrorState.InvalidDomain;
        } else if (e instanceof SSLException) {
            task.finishState = ErrorState.CertificateError;
        } else if (e instanceof SocketTimeoutException) {
            task.finishState = ErrorState.ReadContentTimeout;
        } else {
            // Any other IOException counts as a link error.
            task.finishState = ErrorState.LinkError;
        }
    }
}
