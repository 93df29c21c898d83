package com.dev.downloader.exception;

import java.io.IOException;

/**
 * No network, or no wifi for a wifi-only job.
 */
public class NoNetworkException extends IOException {
    public NoNetworkException(String message) {
        super(message);
    }
}
