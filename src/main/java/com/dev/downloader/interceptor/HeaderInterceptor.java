/*
 * OkHttp interceptor that rewrites each outgoing request's headers. It always sets the library
 * User-Agent. When the request carries both an ItemTask and a DownFile tag, it also adds the group
 * id header, custom headers, Accept-Encoding, a Range and a cache rule. The Range it computes is
 * also stored in task.range, where HC416Interceptor reads it.
 */
package com.dev.downloader.interceptor;

import com.dev.downloader.constant.MultiRangeState;
import com.dev.downloader.constant.Version;
import com.dev.downloader.model.DownFile;
import com.dev.downloader.task.ItemTask;
import com.dev.downloader.utils.DownloadTypeUtil;
import com.dev.downloader.utils.LogUtil;
import okhttp3.CacheControl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.util.Iterator;

/**
 * @brief exam the http header for download processor
 */
public class HeaderInterceptor implements Interceptor {

  @Override
  public Response intercept(Chain chain) throws IOException {
    final Request origin = chain.request();
    final Request.Builder builder = origin.newBuilder();
    builder.header("User-Agent", Version.UA);

    final ItemTask task = origin.tag(ItemTask.class);
    final DownFile file = origin.tag(DownFile.class);
    boolean useAccept = false;
    if (file != null && task != null) {
      if (task.groupRef.get() != null) {
        builder.header("X-Ntes-Orbit-ID", task.groupRef.get().orbitId.value());
      }
      boolean useRange = DownloadTypeUtil.shouldContinueFromBreakPoint(file);
      boolean usePart = DownloadTypeUtil.shouldFirstLast(file);
      boolean isGetMethod = origin.method().equalsIgnoreCase("GET");

      // Identity encoding is requested for HEAD, resumed, part or flagged requests; the next check
      // adds it for other or patch files flagged by noAcceptEncodingType.
      if (origin.method().equalsIgnoreCase("HEAD") || usePart || useRange || file.base.acceptIdentity()) {
        builder.header("Accept-Encoding", "identity");
      }

      if ((file.isOtherType() || file.isPatchType()) && file.base.noAcceptEncodingType()) {
        builder.header("Accept-Encoding", "identity");
      }

      // Custom headers are applied after User-Agent and Accept-Encoding, so they replace those,
      // but a Range set below overrides a custom Range; useAccept makes the final headers get
      // logged.
      if (file.base.headers != null) {
        Iterator<String> iterator = file.base.headers.keys();
        while (iterator.hasNext()) {
          String key = iterator.next();
          builder.header(key, String.valueOf(file.base.headers.opt(key)));
        }
        useAccept = true;
      }
      if ((MultiRangeState.Parent == task.multiRangeState) && task.multiRange != null) {
        // parent of a multi range job: use its prepared range
        builder.header("Range", "bytes=" + task.multiRange);
      } else if (isGetMethod && (useRange || usePart)) {
        // The offset adds the bytes already in the temp file to the part's first byte, and last is
        // the part end made inclusive, or empty for an open range; first 100, last 200 and 50
        // bytes on disk give "bytes=150-199".
        long off = 0;
        if (useRange) {
          off += file.tmpFileLength();
        }

        String last = "";
        if (usePart) {
          off += file.first;
          last += (file.last - 1);
        }

        // task.range is written only on this branch, so a multi-range parent or a non-GET request
        // leaves any earlier value in place.
        task.range = "["+off+"-"+last+"]";
        builder.header("Range", "bytes=" + off + "-" + last);
      }

      if (file.isListType()) {
        // list files are always fetched from the network
        builder.cacheControl(CacheControl.FORCE_NETWORK);
      }
    }
    final Request request = builder.build();
    if (useAccept) {
      LogUtil.i("CustomHeaders", "" + request.headers());
    }
    return chain.proceed(request);
  }

}
