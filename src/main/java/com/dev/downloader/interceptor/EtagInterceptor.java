package com.dev.downloader.interceptor;

import android.text.TextUtils;

import com.dev.downloader.model.DownFile;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * @brief asks a list file with its known etag: the server answers 304 when the local file is current
 */
public class EtagInterceptor implements Interceptor {

  @Override
  public Response intercept(Chain chain) throws IOException {
    Request request = chain.request();
    final DownFile file = request.tag(DownFile.class);
    if (file != null && !TextUtils.isEmpty(file.etag) && !"AUTO".equalsIgnoreCase(file.etag)
        && file.fmFileLength() > 0) {
      request = request.newBuilder().header("If-None-Match", file.etag).build();
    }
    return chain.proceed(request);
  }
}
