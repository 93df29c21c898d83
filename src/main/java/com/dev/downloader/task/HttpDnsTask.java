package com.dev.downloader.task;

import com.dev.downloader.model.BaseModel;
import com.dev.downloader.model.HttpDnsModel;
import com.dev.downloader.model.HttpDnsServiceModel;
import com.dev.downloader.utils.LogUtil;

import okhttp3.HttpUrl;

/**
 * Resolves the host of a patch url from the config's HostResolve table (http-dns) for the backup clients.
 */
public class HttpDnsTask {
    private final BaseModel base;
    private final String url;

    public HttpDnsTask(BaseModel base, String url) {
        this.base = base;
        this.url = url;
    }

    /** true when the host has http-dns ips. */
    public boolean syncReqIfNecessary() {
        String host = HttpUrl.get(url).host();
        if (null != HttpDnsModel.get(host)) {
            return true;
        }
        String[] ips = HttpDnsServiceModel.get(base.oversea, host);
        if (null == ips || 0 == ips.length) {
            LogUtil.w("HttpDnsTask", "no http-dns ips for " + host);
            return false;
        }
        HttpDnsModel.update(host, ips);
        return true;
    }
}
