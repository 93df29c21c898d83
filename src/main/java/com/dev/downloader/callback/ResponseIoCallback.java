package com.dev.downloader.callback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Takes the content of a task's HTTP response; true when all of it was taken.
 */
public interface ResponseIoCallback {
    boolean onResponse(Call call, Response response) throws IOException;
}
