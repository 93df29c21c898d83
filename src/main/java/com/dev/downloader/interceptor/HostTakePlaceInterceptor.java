/*
 * OkHttp interceptor that, for files set to use host configuration, swaps the request's host for a
 * mirror host picked from the file's ConfigModel. Each call updates the file's mirror index
 * through pickIndex and stores the chosen host in file.lastHost. A null config or a negative index
 * clears lastHost and sends the request unchanged. Only the URL host and port are changed; path,
 * query and headers stay as they were.
 */
package com.dev.downloader.interceptor;

import android.text.TextUtils;

import com.dev.downloader.model.ConfigModel;
import com.dev.downloader.model.DownFile;
import com.dev.downloader.utils.DownloadTypeUtil;
import com.dev.downloader.utils.LogUtil;
import com.dev.downloader.utils.Utils;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;

public class HostTakePlaceInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        final Request request = chain.request();
        Response response = null;
        final DownFile file = request.tag(DownFile.class);

        // 有host配置的走本分支
        if (file != null && DownloadTypeUtil.shouldUseHostConfig(file)) {
            final String hostSrc = Utils.simpleGetHostFromUrl(request.url().toString());
            if (!TextUtils.isEmpty(hostSrc)) {
                ConfigModel conf = file.base.config;
                // pickIndex runs only while the index is zero or above, so this interceptor never
                // moves a negative index back.
                if (conf != null && 0 <= file.getMirrorIndex()) {
                    file.setMirrorIndex(conf.pickIndex(hostSrc, file.getMirrorIndex(), file.mirrorBit));
                }
                // The index is checked again because pickIndex may have returned a negative one,
                // in which case lastHost is cleared, as with a null config.
                if (conf != null && 0 <= file.getMirrorIndex()) {
                    String hostDest = conf.pickHost(hostSrc, file.getMirrorIndex());
                    // An empty picked host leaves lastHost as it was, and the original request is
                    // sent.
                    if (!TextUtils.isEmpty(hostDest)) {
                        file.lastHost = hostDest;
                        response = hostTakePlace(chain, request, hostSrc, hostDest, conf);
                    }
                } else {
                    file.lastHost = null;
                }
            }
        }
        if (response == null) {
            response = chain.proceed(request);
        }
        return response;
    }

    private Response hostTakePlace(final Chain chain, final Request origin, final String src, final String dest, final ConfigModel conf) throws IOException {
        final Request request = rebuild(origin, dest);
        return chain.proceed(request);
    }

    private Request rebuild(final Request origin, final String dest) {
        // 1.数据情况
        final boolean hasPort = dest.contains(":");
        // indexOf equals lastIndexOf only when there is at most one colon; a dest with two or more
        // colons, such as a bare IPv6 address, returns the request unchanged.
        final boolean hasOnePortMax = dest.indexOf(":") == dest.lastIndexOf(":");
        if (hasPort && !hasOnePortMax) {
            return origin;
        }

        // 2.组包IO
        final HttpUrl.Builder builder = origin.url().newBuilder();
        try {
            if (hasPort) {
                final String[] splits = dest.split(":");
                builder.host(splits[0]).port(Integer.parseInt(splits[1]));
            } else {
                builder.host(dest);
            }
        } catch (Throwable t) {
            t.printStackTrace();
            LogUtil.e("HostTakePlaceInterceptor", t + "");
        }
        final HttpUrl url = builder.build();

        // 3.请求IO
        return origin.newBuilder().url(url).build();
    }
}
