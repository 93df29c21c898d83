/*
 * Stores the IP of the connection's route on the request's ItemTask tag, then passes the request
 * on. OkHttp gives a connection only to network interceptors, so as an application interceptor
 * this one records nothing.
 */
package com.dev.downloader.interceptor;

import com.dev.downloader.task.ItemTask;

import java.io.IOException;

import okhttp3.Connection;
import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * @brief notes the http-dns ip a backup client's request went to
 */
public class ExtraHttpDnsInterceptor implements Interceptor {

  @Override
  public Response intercept(Chain chain) throws IOException {
    final ItemTask task = chain.request().tag(ItemTask.class);
    final Connection connection = chain.connection();
    if (task != null && connection != null) {
      task.pickIp = connection.route().socketAddress().getAddress().getHostAddress();
    }
    return chain.proceed(chain.request());
  }
}
