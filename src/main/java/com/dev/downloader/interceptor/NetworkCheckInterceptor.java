/*
 * Only requests tagged with a DownFile are checked; all others pass untouched. The no-network
 * check comes before the wifi-only one. Throwing NoNetworkException, which is an IOException,
 * fails the call through the same path as any network error, so callers need no separate handling.
 */
package com.dev.downloader.interceptor;

import com.dev.downloader.exception.NoNetworkException;
import com.dev.downloader.model.DownFile;
import com.dev.downloader.utils.ConnectivityUtil;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * @brief fails a download request without network, or without wifi for a [wifionly] job
 */
public class NetworkCheckInterceptor implements Interceptor {

  @Override
  public Response intercept(Chain chain) throws IOException {
    final Request request = chain.request();
    final DownFile file = request.tag(DownFile.class);
    if (file != null) {
      if (!ConnectivityUtil.isNetworkAvailable(file.base)) {
        throw new NoNetworkException("no network");
      }
      if (file.base.wifionly && !ConnectivityUtil.isWifiAvailable(file.base)) {
        throw new NoNetworkException("no wifi for wifionly job");
      }
    }
    return chain.proceed(request);
  }
}
