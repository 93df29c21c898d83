/*
 * Parses a project's remote JSON configuration into typed sections and keeps one instance per
 * project id in a static registry. createAndFetch builds an instance and runs a ConfigTask
 * synchronously; that task feeds JSON to copy and then calls append so getInstance and getAll can
 * find the model. The HostEntry section holds, per URL host, mirror hosts sorted by score from
 * high to low. pickIndex, changeIndex, pickHost and fail choose among those mirrors and knock out
 * failing ones, while a caller's MirrorBit marks indices already tried. The registry and the score
 * cache are unsynchronized static HashMaps shared by every instance.
 */
package com.dev.downloader.model;

import android.text.TextUtils;

import com.dev.downloader.task.ConfigTask;
import com.dev.downloader.utils.LogUtil;
import com.dev.downloader.utils.Utils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigModel {

    public FileSplit fileSplit;

    public HostEntry hostEntry;

    public Removable removable;

    public HostResolve hostResolve;

    public Report report;

    public MultiRange multiRange;

    public String etagB64;

    public String md5;

    /**
     * The first three factors multiply as int (2^30 still fits), then the long factor widens the
     * product to 2^40 bytes; this is the split limit used when FileSplit has no limit key.
     */
    private static final long MAX_SPLIT_LIMIT = 1024 * 1024 * 1024 * 1024L; // 1TB

    public String projectid;

    /**
     * Arrays hash by identity, so this caches pickHighest's answer per items array object; fail
     * removes an array's entry after changing that array.
     */
    private static HashMap<HostEntry.Item[], Short> tScoreMap;

    /**
     * Stays null until the first append; a later append for the same projectid replaces the
     * earlier model.
     */
    private static HashMap<String, ConfigModel> configs;

    /**
     * ConfigTask sets this before copy runs, because copy passes it to HttpDnsServiceModel.update
     * when choosing the domestic or oversea table.
     */
    public short oversea;

    /**
     * Set to true by ConfigTask only when neither a fetched nor a cached config could be used and
     * the built-in default was parsed.
     */
    public boolean useDefault = false;
    public boolean didStateCallback = false;

    private ConfigModel(String projectid) {

        this.projectid = projectid;
    }

    /**
     * Each section is rebuilt only when its key is present, so a section missing from the JSON
     * keeps whatever an earlier copy left; construct runs last to strip URL schemes from the
     * mirror hosts.
     */
    public void copy(JSONObject joConfig) {

        JSONObject o;

        o = joConfig.optJSONObject("FileSplit");
        if (o != null) {
            fileSplit = new FileSplit();
            fileSplit.limit = o.optLong("limit", MAX_SPLIT_LIMIT);
        }

        Comparator<HostEntry.Item> comparator = new Comparator<HostEntry.Item>() {
            //按分数降序排列
            @Override
            public int compare(HostEntry.Item o1, HostEntry.Item o2) {
                // Subtracting o1 from o2 puts the higher score first, so index 0 of a sorted unit
                // is the best mirror.
                return o2.score - o1.score;
            }
        };

        JSONObject jo = joConfig.optJSONObject("HostEntry");
        if (jo != null) {
            hostEntry = new HostEntry();
            hostEntry.unitsMap = new HashMap<>();
            Iterator<String> it = jo.keys();
            while (it.hasNext()) {
                String k = it.next();
                JSONArray ja = jo.optJSONArray(k);
                if (ja == null) {
                    continue;
                }

                HostEntry.Unit itemUnit = new HostEntry.Unit();
                // Each entry is read as a [host, score] pair, with the slot index matching the
                // entry's position before sorting.
                itemUnit.items = new HostEntry.Item[ja.length()];
                for (int i = 0; i != ja.length(); ++i) {
                    JSONArray pair = ja.optJSONArray(i);
                    if (pair != null) {
                        //主机地址、分数
                        itemUnit.items[i] = new HostEntry.Item();
                        itemUnit.items[i].host = pair.optString(0);
                        itemUnit.items[i].score = pair.optInt(1);
                    }
                }

                if (itemUnit.items.length > 0) {
                    // validCnt starts at the full length, even for entries with an empty host or a
                    // zero score; fail is what lowers it. For example, [["a",10],["b",30]] sorts
                    // to b then a, so index 0 is b and validCnt is 2.
                    itemUnit.validCnt = itemUnit.items.length;
                    Arrays.sort(itemUnit.items, comparator);
                }


                hostEntry.unitsMap.put(k, itemUnit);

            }
        }


        jo = joConfig.optJSONObject("Removable");
        if (jo != null) {
            removable = new Removable();
            removable.enable = jo.optBoolean("enable");

            // No defaults are passed, so a missing percent becomes NaN and missing speed or time
            // becomes 0.
            removable.SlowCDNPercent = (float) jo.optDouble("SlowCDNPercent");
            removable.SlowCDNSpeed = jo.optInt("SlowCDNSpeed");
            removable.SlowCDNTime = jo.optInt("SlowCDNTime");
        }

        jo = joConfig.optJSONObject("HostResolve");
        if (jo != null) {
            hostResolve = new HostResolve();
            hostResolve.map = new HashMap<>();

            Iterator<String> keys = jo.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONArray value = jo.optJSONArray(key);
                if (value == null) {
                    continue;
                }

                String[] ips = new String[value.length()];
                for (int i = 0; i != value.length(); ++i) {
                    ips[i] = value.optString(i);
                }

                hostResolve.map.put(key, ips);
            }

            // Publishes the host-to-ips table under this model's oversea bucket, which is why
            // oversea must be set before copy.
            HttpDnsServiceModel.update(oversea, hostResolve.map);
        }

        jo = joConfig.optJSONObject("Report");
        if (jo != null) {
            report = new Report();
            // Reporting stays on unless the config sets enable to false.
            report.enable = jo.optBoolean("enable", true);
            report.url = jo.optString("url");
        }

        jo = joConfig.optJSONObject("MultiRange");
        if (jo != null) {

            multiRange = new MultiRange();
            multiRange.enable = jo.optBoolean("enable");
        }

        construct();
    }

    private void construct() {
        if (hostEntry != null) {
            for (HostEntry.Unit unit : hostEntry.unitsMap.values()) {
                for (HostEntry.Item item : unit.items) {
                    if (!TextUtils.isEmpty(item.host)) {
                        item.host = item.host.replace("https://", "");
                        item.host = item.host.replace("http://", "");
                    }
                }
            }
        }
    }

    public static ConfigModel getInstance(String projectid) {
        // Returns null both before any config is registered and for an empty projectid.
        if (null == configs || TextUtils.isEmpty(projectid)) {
            return null;
        }

        return configs.get(projectid);
    }

    public static Collection<ConfigModel> getAll() {
        if (null == configs) {
            return null;
        }
        return configs.values();
    }

    /**
     * Registers this model under its projectid; ConfigTask calls it after a successful or fallback
     * copy.
     */
    public void append() {
        if (null == configs) {
            configs = new HashMap<>();
        }

        configs.put(projectid, this);
    }

    /**
     * Marks the mirror at idx for the URL's host as failed by clearing its host and score. The
     * non-empty-host check means a repeated fail on the same idx lowers validCnt only once; for
     * example, validCnt 3 with fail(url, 1) called twice ends at 2.
     */
    public void fail(String url, int idx) {
        if (TextUtils.isEmpty(url) || hostEntry == null || hostEntry.unitsMap == null) {
            return;
        }
        String key = Utils.simpleGetHostFromUrl(url);
        HostEntry.Unit itemUnit = hostEntry.unitsMap.get(key);

        if (itemUnit != null && itemUnit.items != null
                && (idx >= 0 && idx < itemUnit.items.length && !TextUtils.isEmpty(itemUnit.items[idx].host))) {
            itemUnit.items[idx].host = null;
            itemUnit.items[idx].score = 0;

            --itemUnit.validCnt;
            if (tScoreMap != null && itemUnit.items != null) {
                // Drops the cached pickHighest result so the next call rescans the array with this
                // item now unusable.
                tScoreMap.remove(itemUnit.items);
            }
        }

    }

    /**
     * Returns only after the fetch finishes, since ConfigTask.start runs its request on the
     * calling thread.
     */
    public static ConfigModel createAndFetch(BaseModel model) {
        ConfigModel config = new ConfigModel(model.projectid);
        config.fetch(model);
        return config;
    }
    /**
     * oversea defaults to -1 when absent, which the oversea checks treat like domestic. Exceptions
     * are logged, and the result stays null only if one is thrown before the constructor runs,
     * such as on a null json.
     */
    public static ConfigModel createAndFetch(JSONObject json) {
        ConfigModel config = null;
        try {
            String projectid = json.optString("projectid");
            short oversea = (short) json.optInt("oversea", -1);
            String configUrl = json.optString("configurl");
            String env = json.optString("env");

            config = new ConfigModel(projectid);
            config.fetch(projectid, oversea, configUrl, env);
        } catch (Exception e) {
            LogUtil.e("ConfigModel", "createAndFetch error: " + e);
        }
        return config;
    }

    private void fetch(BaseModel model) {
        ConfigTask task = new ConfigTask(this, model);

        task.start();
    }
    private void fetch(String projectId, short oversea, String configUrl, String env) {
        ConfigTask task = new ConfigTask(this, projectId, oversea, configUrl, env);
        task.start();
    }

    /**
     * Unlike changeIndex, key is already a host, not a URL. An out-of-range idx gives -1, a usable
     * idx is returned as is, and otherwise the first usable index not marked in mirrorBit is
     * returned.
     */
    public short pickIndex(String key, short idx, MirrorBit mirrorBit) {
        if (TextUtils.isEmpty(key) || hostEntry == null) {
            return -1;
        }

        HostEntry.Unit itemUnit = hostEntry.unitsMap.get(key);
        if (itemUnit == null || itemUnit.items == null || idx < 0 || idx >= itemUnit.items.length) {
            return -1;
        }

        return pickIndex(itemUnit.items, idx, itemUnit.validCnt, mirrorBit);
    }

    /**
     * The key is taken from the URL's host. curidx is only checked for being non-negative; the
     * search always starts again from index 0.
     */
    public short changeIndex(String url, int curidx, MirrorBit mirrorBit) {
        if (TextUtils.isEmpty(url) || hostEntry == null || hostEntry.unitsMap == null) {
            return -1;
        }

        String key = Utils.simpleGetHostFromUrl(url);
        HostEntry.Unit itemUnit = hostEntry.unitsMap.get(key);

        if (itemUnit == null || itemUnit.items == null) {
            return -1;
        }

        return changeIndex(itemUnit.items, curidx, itemUnit.validCnt, mirrorBit);
    }

    public String pickHost(String key, int idx) {
        if (TextUtils.isEmpty(key) || hostEntry == null || hostEntry.unitsMap == null) {
            return null;
        }

        HostEntry.Unit itemUnit = hostEntry.unitsMap.get(key);
        if (itemUnit != null && itemUnit.items != null && idx >= 0 && idx < itemUnit.items.length) {
            // Gives null for a mirror that fail has cleared.
            return itemUnit.items[idx].host;
        }
        return null;
    }

    /**
     * Because items are sorted by score descending, the first item with a host and a positive
     * score is the highest-scoring usable one. Leading unusable items are counted to find it. For
     * example, [x(0), y(20), z(10)] gives 1, and all unusable gives -1. The answer is cached per
     * array and ignores MirrorBit.
     */
    public static short pickHighest(HostEntry.Item[] items) {
        if (items == null || items.length == 0) {
            return -1;
        }
        if (1 == items.length) {
            return 0;
        }

        if (null == tScoreMap) {
            tScoreMap = new HashMap<>();
        }
        Short highest = tScoreMap.get(items);
        if (null == highest) {
            highest = 0;
            for (HostEntry.Item it : items) {
                if (it.score <= 0 || TextUtils.isEmpty(it.host)) {
                    ++highest;
                    continue;
                }

                break;
            }

            if (highest >= items.length) {
                highest = -1;
            }
            tScoreMap.put(items, highest);
        }
        return highest;
    }

    private static short pickIndex(HostEntry.Item[] items, short idx, int validCnt, MirrorBit mirrorBit) {
        if (null == items) {
            LogUtil.e("Mirror", "invalid mirror item");
            return -1;
        }

        // A unit with no usable mirrors left answers -1 before any index is checked.
        if (validCnt <= 0) {
            return -1;
        }

        if (idx >= items.length || idx < 0) {
            return -1;
        }

        // A cleared or zero-score slot makes the choice fall back to a full scan.
        if (TextUtils.isEmpty(items[idx].host) || items[idx].score <= 0) {
            return changeIndex(items, idx, validCnt, mirrorBit);
        }

        return idx;
    }

    /**
     * 返回第一个未被标记失效、主机非空且分数大于0的索引，没有则返回-1
     */
    private static short changeIndex(HostEntry.Item[] items, int mirrorIndex, int validCnt, MirrorBit mirrorBit) {
        if (null == items) {
            LogUtil.e("Mirror", "invalid mirror item");
            return -1;
        }

        if (validCnt <= 0) {
            return -1;
        }

        if (mirrorIndex < 0) {
            return -1;
        }

        short idxCandidate;
        for (idxCandidate = 0; idxCandidate < items.length; ++idxCandidate) {
            // && binds tighter than ||, so an index is skipped if the caller's MirrorBit marks it,
            // or if its host is empty, or if its score is not positive. For example, [dead, b, c]
            // with bit 1 set yields 2.
            if (mirrorBit != null && mirrorBit.get(idxCandidate)
                    || TextUtils.isEmpty(items[idxCandidate].host) || (items[idxCandidate].score <= 0)) {
                continue;
            }

            break;
        }

        if (idxCandidate >= items.length) {
            return -1;
        }
        return idxCandidate;

    }

    /**
     * HttpDns解析表是否为空
     */
    public boolean isHttpDnsResolveEmpty() {
        // A missing HostResolve section and an empty one both count as empty.
        if (hostResolve == null || hostResolve.map == null || hostResolve.map.isEmpty()) {
            return true;
        } else {
            return false;
        }
    }

    public static final class FileSplit {
        public long limit;
    }

    /**
     * unitsMap is keyed by the host part of download URLs. Each Unit's items are the mirrors for
     * that host, and its validCnt counts those not yet failed.
     */
    public static final class HostEntry {
        public static final class Item {
            public String host;
            public int score;

        }

        public static final class Unit {
            public Item[] items;
            public int validCnt = 0;

        }

        public HashMap<String, Unit> unitsMap;
    }

    public static final class Removable {
        public boolean enable;
        public float SlowCDNPercent;
        public int SlowCDNSpeed;
        public int SlowCDNTime;
    }

    public static final class HostResolve {
        public HashMap<String, String[]> map;
    }

    public static final class Report {
        public boolean enable;
        public String url;
    }

    public static final class MultiRange {
        public boolean enable;
    }
}
