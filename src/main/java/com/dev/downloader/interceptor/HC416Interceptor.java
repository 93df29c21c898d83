/*
 * OkHttp interceptor that answers a GET locally when the tagged task's byte range is already used
 * up. It parses the range string that HeaderInterceptor writes into ItemTask.range, in the form
 * [start-end] or [start-]. If start is exactly one past end, it returns an empty 206 response
 * instead of sending a request the server would refuse with 416; otherwise the request goes on
 * unchanged.
 */
package com.dev.downloader.interceptor;

import android.text.TextUtils;

import com.dev.downloader.task.ItemTask;
import com.dev.downloader.utils.LogUtil;
import okhttp3.Interceptor;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.Util;

import java.io.IOException;

/**
 * @brief skip 416 for download processor
 */
public class HC416Interceptor implements Interceptor {

  @Override
  public Response intercept(Chain chain) throws IOException {
    final Request request = chain.request();
    boolean shouldSkip = false;
    if (request.method().equalsIgnoreCase("GET")) {
      final ItemTask task = request.tag(ItemTask.class);
      if (task != null && !TextUtils.isEmpty(task.range) && task.range.length() > 2
          && task.range.startsWith("[") && task.range.endsWith("]")) {
        try {
          String range = task.range.substring(1, task.range.length() - 1);
          // "[100-199]" gives start 100 and end 199; "[100-]" splits to a single part, because
          // split drops the trailing empty string, so end becomes the file size minus one.
          String[] ranges = range.split("-");
          long start = Long.parseLong(ranges[0]);
          long end;
          if (2 <= ranges.length) {
            end = Long.parseLong(ranges[1]);
          } else {
            end = task.downFile.size() - 1;
          }
          // When end is 0 or negative, neither check runs and the request is sent.
          if (end > 0) {
            // A start past end only tags the group report; the request is still sent.
            if (start > end && task.groupReport != null) {
              task.groupReport.appendRangeTag(task.tmpFileCheckFlag);
            }
            // requested range starts right after the end: nothing left to fetch
            if (start == end + 1) {
              // For example, a 1000-byte file with all 1000 bytes already in the temp file gives
              // "[1000-]" and end 999, so the request is skipped.
              shouldSkip = true;
            }
          }
        } catch (Exception e) {
          LogUtil.e("HC416Interceptor", e + "");
        }
      }
    }

    if (!shouldSkip) {
      return chain.proceed(request);
    } else {
      // The synthetic 206 has an empty body and content-length 0, so the caller sees a successful
      // partial response carrying no bytes.
      return new Response.Builder()
          .request(request)
          .addHeader("content-length", "0")
          .protocol(Protocol.HTTP_1_1)
          .code(206)
          .message("To avoid 416")
          .body(Util.EMPTY_RESPONSE)
          .sentRequestAtMillis(-1L)
          .receivedResponseAtMillis(System.currentTimeMillis())
          .build();
    }
  }
}
