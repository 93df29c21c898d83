package com.dev.downloader.io;

import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.model.DownFile;

import okhttp3.Response;

/**
 * Base for checking the downloaded content of a file (size, hash) after its response was taken.
 */
public abstract class AbstractDownFileIo {
    protected final DownFile downFile;

    protected AbstractDownFileIo(DownFile downFile) {
        this.downFile = downFile;
    }

    public abstract ErrorState process(Response response);

    public ErrorState process() {
        return process(null);
    }
}
