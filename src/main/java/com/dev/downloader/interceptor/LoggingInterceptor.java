/*
 * Logs the method and URL before proceeding, then the status code, the answered request's URL and
 * the elapsed wall time in ms. The second URL comes from response.request(), which can differ from
 * the sent one after redirects.
 */
package com.dev.downloader.interceptor;

import com.dev.downloader.utils.LogUtil;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * @brief logs each request and its answer
 */
public class LoggingInterceptor implements Interceptor {

  @Override
  public Response intercept(Chain chain) throws IOException {
    final Request request = chain.request();
    final long begin = System.currentTimeMillis();
    LogUtil.i("Http", "--> " + request.method() + " " + request.url());
    final Response response = chain.proceed(request);
    LogUtil.i("Http", "<-- " + response.code() + " " + response.request().url()
        + " (" + (System.currentTimeMillis() - begin) + "ms)");
    return response;
  }
}
