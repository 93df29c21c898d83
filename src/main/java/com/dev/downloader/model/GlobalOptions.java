/*
 * Keeps process-wide download options in static fields. init reads an external files-dir marker
 * that turns off HTTP/2 and sets the default response-cache folder; it runs before set, so that a
 * cache without a path has a folder. set applies the "options" JSON (netlimit, mode, h2, cache,
 * resolve, backgroundalive) and logs the outcome. HTTP client code reads getProtocols and
 * getCache; cacheChanged stays true after the cache is replaced or dropped, until getCache is next
 * called.
 */
package com.dev.downloader.model;

import android.content.Context;
import android.text.TextUtils;

import com.dev.downloader.constant.Version;
import com.dev.downloader.thread.Worker;
import com.dev.downloader.utils.ContextRef;
import com.dev.downloader.utils.LogUtil;
import com.netease.ntunisdk.kas.DaemonUtil;
import okhttp3.Cache;
import okhttp3.Protocol;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class GlobalOptions {
    private static final String TAG = "GlobalOptions";
    private final static String H2CloseFileName = "orbit_h2_close";

    public static Mode mode = Mode.Default;
    private static boolean h2Enable = true;
    public static int netlimit = 0;
    private final static List<Protocol> both = Arrays.asList(Protocol.HTTP_2, Protocol.HTTP_1_1);
    private final static List<Protocol> h1_1 = Collections.singletonList(Protocol.HTTP_1_1);
    private static boolean cacheChanged = false;
    private static Cache cacheInternal = null;
    private static String defaultCacheFolderPath = null;
    public static boolean kasEnable = false;
    private static final int MIN_NETLIMIT = 512 * 1024;

    public static void init(Context context) {
        File h2Close = new File(context.getExternalFilesDir(null), H2CloseFileName);
        if (h2Close.exists()) {
            h2Enable = false;
        }
        defaultCacheFolderPath = new File(context.getExternalCacheDir(), "orbit.response.cache").getPath();
    }

    public static void set(JSONObject jobj) throws JSONException {
        JSONObject options = jobj.optJSONObject("options");
        if (null == options) {
            return;
        }
        // -999 marks a missing key. A nonzero limit below 512 KiB, including any negative one,
        // becomes 0. Example: 100000 becomes 0, and 600000 is kept.
        if (-999 != options.optInt("netlimit", -999)) {
            int nl = options.optInt("netlimit");
            if (0 != nl && MIN_NETLIMIT > nl) {
                LogUtil.w(TAG, "netlimit should not be less than " + MIN_NETLIMIT + ", but passed " + nl + ". netlimit reset to 0 now");
                nl = 0;
            }
            netlimit = nl;
        }
        // Matching is done in lowercase; an unknown mode string leaves mode unchanged, and Worker
        // is told only of a real match.
        String lowerMode = options.optString("mode").toLowerCase(Locale.US);
        if (!TextUtils.isEmpty(lowerMode)) {
            Mode newMode = Mode.None;
            for (Mode tmp : Mode.values()) {
                if (TextUtils.equals(tmp.value, lowerMode)) {
                    newMode = tmp;
                    break;
                }
            }
            if (Mode.None != newMode) {
                mode = newMode;
                Worker.changeMode(mode);
            }
        }
        // A missing "h2" key keeps the current setting, including one turned off by the init
        // marker.
        h2Enable = options.optBoolean("h2", h2Enable);

        JSONObject cacheObj = options.optJSONObject("cache");
        if (null != cacheObj) {
            long capacity = cacheObj.optLong("capacity");
            // Enabling needs a positive capacity. Otherwise an existing cache is dropped, after
            // eviction when clean is set.
            boolean enable = cacheObj.optBoolean("enable") && capacity > 0;
            boolean clean = cacheObj.optBoolean("clean");
            File path = new File(cacheObj.optString("path", defaultCacheFolderPath));
            if (enable) {
                changeIfNeed(path, capacity, clean);
            } else if (null != cacheInternal) {
                if (clean) {
                    cleanCache(cacheInternal);
                }
                cacheInternal = null;
                cacheChanged = true;
            } else if (clean) {
                // With no active cache, a size-1 Cache is opened on the path only to evict its
                // entries, and try-with-resources closes it.
                try (Cache tmp = new Cache(path, 1)) {
                    cleanCache(tmp);
                } catch (IOException e) {
                    LogUtil.w(TAG, "cache.close: " + e);
                }
            }
        }

        JSONObject resolve = options.optJSONObject("resolve");
        if (null != resolve) {
            Iterator<String> it = resolve.keys();
            while (it.hasNext()) {
                String host = it.next();
                // Each host key maps to a single address string.
                HttpDnsModel.update(host, new String[]{resolve.optString(host)});
            }
        }

        if (options.has("backgroundalive")) {
            boolean oldKasEnable = kasEnable;
            kasEnable = options.optBoolean("backgroundalive");
            // The daemon is started or disabled only when the flag actually changes.
            if (oldKasEnable != kasEnable) {
                if (kasEnable) {
                    DaemonUtil.init(ContextRef.getInstance(null).get());
                } else {
                    DaemonUtil.disable();
                }
            }
        }

        print();
    }

    /**
     * The cache is replaced only when its folder (compared ignoring case) or its capacity differs.
     * Clean evicts the old cache first and also the new one when it is replaced.
     */
    private static void changeIfNeed(File path, long capacity, boolean clean) {
        if (clean && null != cacheInternal) {
            cleanCache(cacheInternal);
        }
        boolean changed = true;
        if (null != cacheInternal) {
            changed = !cacheInternal.directory().getPath().equalsIgnoreCase(path.getPath())
                || cacheInternal.maxSize() != capacity;
        }
        if (changed) {
            cacheInternal = new Cache(path, capacity);
            if (clean) {
                cleanCache(cacheInternal);
            }
            cacheChanged = true;
        }
    }

    private static void cleanCache(Cache tmp) {
        try {
            if (null != tmp) {
                tmp.evictAll();
            }
        } catch (IOException e) {
            LogUtil.w(TAG, "cache.evict: " + e);
        }
    }


    /**
     * Reports fixed marker fields so the options look like a result entry, but only netlimit and
     * mode are included.
     */
    public static void get(JSONObject result) throws JSONException {
        if (null == result) {
            return;
        }

        result.putOpt("filename", "__DOWNLOAD_OPTIONS__");
        result.putOpt("filepath", "__DOWNLOAD_OPTIONS__");
        result.putOpt("type", "global");
        result.putOpt("code", 0);
        result.putOpt("version", Version.value);
        result.putOpt("error", "");
        JSONObject options = new JSONObject();
        options.putOpt("netlimit", netlimit);
        options.putOpt("mode", mode.value);
        result.putOpt("options", options);
    }

    public static void print() {
        String msg = "netlimit: " + netlimit + ", mode: " + mode
                + ", h2: " + h2Enable + ", version: " + Version.value
                + ", cache: " + cache2String()
                + ", backgroundalive: " + kasEnable;
        // Logged as a warning whenever a limit is active.
        if (0 < netlimit) {
            LogUtil.w(TAG, msg);
        } else {
            LogUtil.i(TAG, msg);
        }
        LogUtil.i(TAG, "UA: " + Version.UA);
    }

    public static List<Protocol> getProtocols() {
        return h2Enable ? both : h1_1;
    }

    /**
     * Format is "true#<maxSize>#<dir>" or "false##".
     */
    public static String cache2String() {
        if (null == cacheInternal) {
            return "false##";
        } else {
            return "true#" + cacheInternal.maxSize() + "#" + cacheInternal.directory();
        }
    }

    public static Cache getCache() {
        // Reading the cache clears the changed flag, so only the first caller after a change sees
        // isCacheChanged as true.
        cacheChanged = false;
        return cacheInternal;
    }

    public static boolean isCacheChanged() {
        return cacheChanged;
    }

    public enum Mode {
        None("none"),
        Low("low"),
        Default("default"),
        High("high"),
        Extreme("extreme");
        public String value;
        Mode(String value) {
            this.value = value;
        }
    }
}
