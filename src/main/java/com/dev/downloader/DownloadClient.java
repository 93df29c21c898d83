/*
 * Keeps one process-wide OkHttp client for downloads, plus up to three backup clients built on
 * demand, with the instance created lazily under double-checked locking. getClient applies the
 * caller's thread count to the shared dispatcher and rebuilds the main client when timeouts or the
 * global cache change. getBackupClient picks a backup slot by retry count. Backup clients reuse
 * the main client's dispatcher, so the limits set through getClient bound them too. destroy drops
 * everything so the next call builds afresh, and clearQueue empties the dispatcher's waiting
 * calls.
 */
package com.dev.downloader;

import com.dev.downloader.constant.ParamConst;
import com.dev.downloader.interceptor.EtagInterceptor;
import com.dev.downloader.interceptor.ExtraHttpDnsInterceptor;
import com.dev.downloader.interceptor.HC416Interceptor;
import com.dev.downloader.interceptor.HeaderInterceptor;
import com.dev.downloader.interceptor.HostTakePlaceInterceptor;
import com.dev.downloader.interceptor.LoggingInterceptor;
import com.dev.downloader.interceptor.NetworkCheckInterceptor;
import com.dev.downloader.interceptor.OrbitClientBackupDns;
import com.dev.downloader.interceptor.OrbitClientDns;
import com.dev.downloader.interceptor.TokenAuthInterceptor;
import com.dev.downloader.model.BaseModel;
import com.dev.downloader.model.GlobalOptions;
import com.dev.downloader.thread.DlThreadPoolExecutor;
import com.dev.downloader.utils.OkClientSslSettings;
import com.dev.downloader.utils.Utils;
import okhttp3.Dispatcher;
import com.netease.ntunisdk.okhttp3.Ob3ArrayDeque;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Deque;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

public class DownloadClient {

    /**
     * Replaced by checkClient when timeouts or the cache change. newBuilder keeps the interceptors
     * and dispatcher, so the dispatcher object stays the same across rebuilds.
     */
    private OkHttpClient okHttpClient;
    /**
     * Created on the first checkBackup call. Each slot is built once and then reused, so timeouts
     * from later models never reach it.
     */
    private OkHttpClient[] backupOkHttpClients = null;
    private final static short MAX_BACKUP = 3;
    /**
     * Static, and reset only by destroy. Once true, setCnt can only raise maxRequests.
     */
    private static boolean didSetCnt = false;
    private volatile static DownloadClient instance;

    /**
     * The model only shapes the first construction; once the instance exists the argument is
     * ignored here and checkClient applies it instead.
     */
    private static DownloadClient getInstance(BaseModel model){
        if (instance == null) {
            synchronized (DownloadClient.class) {
                if (instance == null) {
                    instance = new DownloadClient(model);
                }
            }
        }
        return instance;
    }


    public static OkHttpClient getClient(BaseModel model) {
        return getInstance(model).checkClient(model);
    }


    public static OkHttpClient getBackupClient(BaseModel model, short resolveRetry) {
        return getInstance(model).checkBackup(model, resolveRetry);
    }

    private DownloadClient(BaseModel model) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.addInterceptor(new LoggingInterceptor())
                .addInterceptor(new NetworkCheckInterceptor())
                .addInterceptor(new HeaderInterceptor())
                .addInterceptor(new HC416Interceptor())
                .addInterceptor(new HostTakePlaceInterceptor())
                .addInterceptor(new TokenAuthInterceptor())
                .addInterceptor(new EtagInterceptor())
                .dispatcher(newDispatcher())
                .dns(OrbitClientDns.instance)
                .protocols(GlobalOptions.getProtocols())
                .cache(GlobalOptions.getCache());
        OkClientSslSettings.process(builder);
        // A null model, as passed by clearQueue, uses the default timeout for both connect and
        // read.
        if (model != null) {
            builder.connectTimeout(model.connectTimeout, TimeUnit.MILLISECONDS)
                    .readTimeout(model.readTimeout, TimeUnit.MILLISECONDS);
        } else {
            builder.connectTimeout(ParamConst.DEFAULT_HTTP_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
                    .readTimeout(ParamConst.DEFAULT_HTTP_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        }
        okHttpClient = builder.build();
    }


    /**
     * Example: a first call with cnt 4 gives maxRequests 4 and maxRequestsPerHost 10. A later call
     * with cnt 2 keeps 4, because the old value wins. A first call with cnt 0 still yields 1.
     */
    private void setCnt(int cnt) {
        Dispatcher dispatcher = okHttpClient.dispatcher();
        if (didSetCnt) {
            int maxRequest = dispatcher.getMaxRequests();
            cnt = Math.max(maxRequest, cnt);
        }
        dispatcher.setMaxRequests(Math.max(1, cnt));
        dispatcher.setMaxRequestsPerHost(Math.max(10, cnt));
        didSetCnt = true;
    }

    private OkHttpClient checkClient(BaseModel model) {
        if (model != null) {
            setCnt(model.threadnum);
            // Rebuilds only on a real change; otherwise the same client object is returned
            // unchanged.
            if (shouldChange(model)) {
                OkHttpClient.Builder builder = okHttpClient.newBuilder();
                builder.connectTimeout(model.connectTimeout, TimeUnit.MILLISECONDS)
                        .readTimeout(model.readTimeout, TimeUnit.MILLISECONDS);
                builder.cache(GlobalOptions.getCache());
                okHttpClient = builder.build();
            }
        }
        return okHttpClient;
    }


    private boolean shouldChange(BaseModel model) {
        return okHttpClient.connectTimeoutMillis() != model.connectTimeout
                || okHttpClient.readTimeoutMillis() != model.readTimeout
                || GlobalOptions.isCacheChanged();
    }

    private OkHttpClient checkBackup(BaseModel model, short resolveRetry) {
        if (backupOkHttpClients == null) {
            backupOkHttpClients = new OkHttpClient[MAX_BACKUP];
        }
        // Rotates over the three slots: resolveRetry 0, 1 and 2 map to slots 0, 1 and 2, and 4
        // maps to slot 1.
        short cursor = (short) (resolveRetry % backupOkHttpClients.length);
        if (backupOkHttpClients[cursor] == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.addInterceptor(new LoggingInterceptor())
                    .addInterceptor(new NetworkCheckInterceptor())
                    .addInterceptor(new HeaderInterceptor())
                    .addInterceptor(new HC416Interceptor())
                    .addInterceptor(new TokenAuthInterceptor())
                    .addInterceptor(new EtagInterceptor())
                    .addNetworkInterceptor(new ExtraHttpDnsInterceptor())
                    .dispatcher(okHttpClient.dispatcher())
                    .dns(OrbitClientBackupDns.getInstance())
                    .protocols(Collections.singletonList(Protocol.HTTP_1_1))
                    .cache(null);
            // With a null model, OkHttp's default timeouts stay in place.
            if (model != null) {
                builder.connectTimeout(model.connectTimeout, TimeUnit.MILLISECONDS)
                        .readTimeout(model.readTimeout, TimeUnit.MILLISECONDS);
            }
            OkClientSslSettings.process(builder);
            backupOkHttpClients[cursor] = builder.build();
        }
        return backupOkHttpClients[cursor];
    }


    public static void destroy() {
        if (instance != null) {
            // instance is non-null here, so getInstance returns it without building anything.
            getInstance(null).okHttpClient = null;
            getInstance(null).backupOkHttpClients = null;
            instance = null;
            // Resetting the flag lets the next client accept a lower request limit.
            didSetCnt = false;
        }
    }


    public static void clearQueue() {
        try {
            // getClient(null) builds a client with default timeouts if none exists yet.
            Dispatcher dispatcher = getClient(null).dispatcher();
            // Reads OkHttp's private deque of calls waiting for a free slot; calls already running
            // are not touched.
            Field field = Dispatcher.class.getDeclaredField("readyAsyncCalls");
            field.setAccessible(true);
            Deque deque = (Deque) field.get(dispatcher);
            if (deque != null) {
                // OkHttp's Dispatcher synchronizes on itself, so clearing under the same lock
                // keeps enqueue and promotion from seeing a half-cleared deque.
                synchronized (dispatcher) {
                    deque.clear();
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    private static Dispatcher newDispatcher() {
        // Zero core threads, an unbounded maximum and a SynchronousQueue mean each call gets an
        // idle thread or a new one. Idle threads exit after 60 seconds.
        DlThreadPoolExecutor cachedThreadPool = new DlThreadPoolExecutor(
                0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>(), Utils.threadFactory("OkHttp Dispatcher"));
        Dispatcher dispatcher = new Dispatcher(cachedThreadPool);
        try {
            // Swaps the ready-call deque for the one from Ob3ArrayDeque.newAsyncCallInstance. If
            // that fails, the stack trace is printed and OkHttp's own deque stays.
            Utils.setFinal(dispatcher, Dispatcher.class.getDeclaredField("readyAsyncCalls"), Ob3ArrayDeque.newAsyncCallInstance());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dispatcher;
    }

}
