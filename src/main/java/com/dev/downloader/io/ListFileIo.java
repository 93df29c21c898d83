package com.dev.downloader.io;

import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.model.DownFile;

import okhttp3.Response;

/**
 * Checks a list file: a 304 answer to its etag keeps the local file, else the tmp file is checked.
 */
public class ListFileIo extends NormalFileIo {
    public ListFileIo(DownFile downFile) {
        super(downFile);
    }

    @Override
    public ErrorState process(Response response) {
        if (null != response && 304 == response.code()) {
            return ErrorState.Success;
        }
        return super.process(response);
    }
}
