/*
 * OkHttp interceptor that, when the request's DownFile tag has a non-empty urlVerify and the
 * TokenGenerate plugin reports ready, sends the plugin's generated request in place of the
 * original; otherwise the request passes through unchanged. Each interceptor holds its own plugin
 * instance.
 */
package com.dev.downloader.interceptor;

import android.text.TextUtils;

import com.dev.downloader.model.DownFile;
import com.dev.downloader.plugin.TokenGenerate;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;

/**
 * @brief interceptor impl
 */
public class TokenAuthInterceptor implements Interceptor {

  private final TokenGenerate plugin = new TokenGenerate();

  @Override
  public Response intercept(Chain chain) throws IOException {
    final Request origin = chain.request();
    Request request = origin;
    DownFile file = origin.tag(DownFile.class);
    if (file != null && !TextUtils.isEmpty(file.base.urlVerify) && plugin.ready()) {
      request = plugin.generate(origin, file.base.urlVerify);
    }
    return chain.proceed(request);
  }
}
