/*
 * Builds the JSON statistics reports for one download group and keeps them on disk until they are
 * sent. newInstance fills identity fields from the group and its options. getJson2Post then
 * assembles a start payload from options and device fields, or extends that payload into an
 * in-progress, final or cancelled-segment report with DNS lookups, per-code counts, byte totals,
 * costs and speeds. In append mode, appendSegment folds each finished segment into cached totals
 * before its tasks are replaced, and resetOnAppendCancel clears those totals. saveSelf and
 * eraseSelf keep a comma-separated id list in shared preferences next to each Base64-encoded
 * payload.
 */
package com.dev.downloader.model;

import android.text.TextUtils;
import android.util.Base64;

import com.dev.downloader.DownloadManager;
import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.task.GroupTask;
import com.dev.downloader.task.ItemTask;
import com.dev.downloader.utils.ConnectivityUtil;
import com.dev.downloader.utils.LogUtil;
import com.dev.downloader.utils.SpUtil;
import com.dev.downloader.utils.TimeRecordUtil;
import com.dev.downloader.utils.UniBaseUtil;
import com.dev.downloader.utils.Utils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 上报信息相关类
 */
public class ReportInfo {

    private static final String TAG = ReportInfo.class.getSimpleName();

    /**
     * Default endpoint, used by getUrl whenever url is empty; once a group is set it is passed
     * through Utils.getUrl together with the oversea flag.
     */
    private static final String REPORT_URL = "https://stats.example/live";

    public static final long PERIOD_UPDATE_DELAY = 30 * 1000;

    /**
     * Preferences key holding the comma-separated orbit ids of saved reports; each id is also the
     * key under which that report's encoded payload is stored.
     */
    public static final String KEY_STORE_IDS = "store_report_ids";

    public String network = "";
    public String network_isp = "";
    public String unisdk_ver = "";
    public String app_channel = "";

    public String transid;
    public String udid;
    public String orbit_id;
    public String os_name;
    public String os_ver;
    public String mobile_type;
    public String timezone;
    public String areazone;
    public String project;
    public String dl_type;
    public long dl_sizes;
    public int dl_files;
    /**
     * -1 means no final status yet; the first final payload turns it into 0 unless something else
     * has set it.
     */
    public short status = -1;
    public String udt_ver;
    public short testlog;
    public String dl_params_type;
    /**
     * Begin time in seconds; 0 means unset, and markStartIf fills it only once.
     */
    private long dl_begin_time = 0;
    public String bundleid;
    public String url;
    public String appExtPath;
    public boolean is_mumu;

    /**
     * Event counters sent in in-progress and final payloads; resetOnAppendCancel leaves them as
     * they are.
     */
    public short network_lost = 0;
    public short network_switch = 0;
    public short app_switch = 0;
    public short dl_retry = 0;

    /*******以下字段的缓存主要用于保存分片任务的部分数据****/
    //本地缓存DNS时间
    public int localCheckTime = 0;
    //本地缓存成功次数
    public int localCheckCnt = 0;
    //分片任务总时间
    public int appendSegmentTime = 0;
    /**
     * Totals of segments already folded in by appendSegment; payloads add the current segment's
     * values on top of them.
     */
    public int cachedDlFiles = 0;
    public long cachedDlSizes = 0;
    public long cachedBytesTransfer = 0;
    public long cachedBytesTotal = 0;
    /**
     * Range tags joined with "|", sent as ext_range_tag only when non-empty.
     */
    public StringBuilder rangeTag = new StringBuilder();

    /**
     * Supplies the file counts and cost times for payloads; newInstance creates it with this
     * report.
     */
    private ReportCostTimeModel rct;
    public GroupTask groupTask;
    /**
     * Cumulative code records of folded segments; payloads work on a copy of it, so the current
     * tasks are never counted into it twice.
     */
    public RtHttpCodeRecordInfo record = new RtHttpCodeRecordInfo();

    /**
     * Only newInstance creates reports, so groupTask and rct are always set on instances made by
     * this class.
     */
    private ReportInfo() {

    }

    /**
     * Links every item task back to this report through groupReport and sums their file sizes into
     * dl_sizes. UniBaseUtil.setOnStart runs last, after rct exists.
     */
    public static ReportInfo newInstance(GroupTask groupTask, JSONObject jsonParams) {
        final ReportInfo report = new ReportInfo();
        final BaseModel base = groupTask.base;
        report.groupTask = groupTask;
        report.orbit_id = groupTask.orbitId.value();
        report.project = base.projectid;
        report.dl_params_type = jsonParams.optString("type");
        report.dl_type = base.type;
        report.dl_sizes = 0L;

        // A group without an item list reports zero files and zero bytes.
        if (null != groupTask.itemTasks) {
            report.dl_files = groupTask.itemTasks.size();
            for (ItemTask itemTask : groupTask.itemTasks) {
                report.dl_sizes += itemTask.downFile.size();
                itemTask.groupReport = report;
            }
        } else {
            report.dl_files = 0;
        }

        // testlog is 1 when debug logging is on, otherwise 0.
        report.testlog = (short) (DownloadManager.debugOpen() ? 1 : 0);

        report.rct = new ReportCostTimeModel(report);

        UniBaseUtil.setOnStart(report);

        return report;
    }

    /**
     * 分片模式 追加分段内容
     */
    public void appendSegment() {
        // Must run before appendedItemTasks is replaced, otherwise that segment's files, bytes,
        // codes and time are lost from later payloads.
        final Collection<ItemTask> tasks = groupTask.appendedItemTasks;
        if (tasks != null && tasks.size() > 0) {
            cachedDlFiles += tasks.size();
            for (ItemTask task : tasks) {
                cachedDlSizes += task.downFile.size();
                cachedBytesTransfer += task.bytesTransfer;
                // Every task adds its transferred bytes, but only tasks in state 0 add their
                // bytesTotal.
                if (task.state == 0) {
                    cachedBytesTotal += task.bytesTotal;
                }
                record.append(task);
            }
            appendSegmentTime += TimeRecordUtil.getConsumedMilSec(groupTask.appendedItemTasks);
        }
    }

    /**
     * get start json obj
     *
     * @return start json obj
     */
    private JSONObject getStartJsonObj() {
        // Options go in only when the group and its base exist; most are turned into strings by
        // concatenating with "". Any exception is logged and the payload built so far is returned.
        final JSONObject json = new JSONObject();

        try {
            if (null != groupTask && null != groupTask.base) {
                final BaseModel base = groupTask.base;
                json.putOpt("dl_params_threadnum", base.threadnum + "");
                json.putOpt("dl_params_downloadid", base.downloadid + "");
                json.putOpt("dl_params_wifionly", base.wifionly + "");
                json.putOpt("dl_params_oversea", base.oversea + "");
                json.putOpt("dl_params_isrenew", base.isrenew + "");
                json.putOpt("dl_params_type", dl_params_type);
                json.putOpt("dl_params_logopen", base.logopen + "");
                json.putOpt("dl_params_configurl", base.configurl);
                json.putOpt("dl_params_network_timeout", base.networkTimeout + "");
                json.putOpt("dl_params_connect_timeout", base.connectTimeout + "");
                json.putOpt("dl_params_read_timeout", base.readTimeout + "");
                json.putOpt("dl_params_dns_timeout", base.dnsTimeout + "");
                json.putOpt("dl_params_priority", base.priority + "");
                json.putOpt("dl_params_rootpath", base.rootpath);
                // A null root URI is sent as an empty string instead of "null".
                json.putOpt("dl_params_rooturl", null == base.rooturi ? "" : (base.rooturi + ""));
                json.putOpt("dl_params_callback_interval", base.callbackInterval + "");
                json.putOpt("dl_params_retry", base.retry + "");
                json.putOpt("dl_params_rammode", base.rammode + "");
                json.putOpt("dl_params_ramlimit", base.ramlimit + "");
                json.putOpt("dl_params_env", base.env);
                json.putOpt("dl_params_needrefresh", base.needrefresh + "");
                json.putOpt("dl_params_callback_finish_filter", base.callbackFinishFilter + "");
                json.putOpt("dl_params_callback_finish_interval", base.callbackFinishInterval + "");
                json.putOpt("dl_params_callback_finish_count", base.callbackFinishCount + "");
                json.putOpt("dl_params_mergemode", base.mergemode + "");
                json.putOpt("dl_params_mergespace", base.mergespace + "");
                json.putOpt("dl_params_mergemax", base.mergemax + "");
                json.putOpt("dl_params_mergefile", base.mergefile + "");
                json.putOpt("dl_params_appendmode", base.appendmode + "");
                json.putOpt("dl_params_accept_encoding_type", base.acceptEncodingTypeRaw);
                json.putOpt("dl_options_netlimit", base.netlimit + "");
                json.putOpt("dl_options_mode", GlobalOptions.mode.value);
                json.putOpt("dl_options_cache"
                        , GlobalOptions.cache2String());
                json.putOpt("dl_options_backgroundalive", GlobalOptions.kasEnable);
                // dl_scene is 1 in append mode and 0 otherwise.
                json.putOpt("dl_scene", base.appendmode ? 1 : 0);

            }

            json.putOpt("transid", transid);
            json.putOpt("udid", udid);
            json.putOpt("orbit_id", orbit_id);
            json.putOpt("os_name", os_name);
            json.putOpt("os_ver", os_ver);
            json.putOpt("mobile_type", mobile_type);
            json.putOpt("timezone", timezone);
            json.putOpt("areazone", areazone);
            json.putOpt("network", network);
            json.putOpt("network_isp", network_isp);
            json.putOpt("unisdk_ver", unisdk_ver);
            json.putOpt("app_channel", app_channel);
            json.putOpt("udt_ver", udt_ver);
            json.putOpt("project", project);
            json.putOpt("dl_files", dl_files);
            json.putOpt("dl_sizes", dl_sizes);
            json.putOpt("dl_type", dl_type);
            // Start payloads always carry status -1; in-progress and final payloads overwrite it.
            json.putOpt("status", -1);
            json.putOpt("testlog", testlog);
            json.putOpt("bundleid", bundleid);
            json.putOpt("app_es_path", appExtPath);
            json.putOpt("is_mumu", is_mumu);
            int network_proxy = 0;

            final boolean wifiProxy = ConnectivityUtil.isWifiProxy();
            // 0非代理|1 VPN代理|2wifi代理
            if (ConnectivityUtil.isVPN()) {
                network_proxy = 1; // VPN代理
            } else {
                if (wifiProxy) {
                    network_proxy = 2; // wifi代理
                }
            }
            json.putOpt("network_proxy", network_proxy);

            // The first payload built fixes dl_begin, so later payloads repeat the same begin time
            // in seconds.
            markStartIf();
            json.putOpt("dl_begin", dl_begin_time);
        } catch (Exception e) {
            LogUtil.e(TAG, "getStartJsonObj exception: " + e);
        }

        return json;
    }

    /**
     * get end json obj
     *
     * @return end json obj
     */
    private JSONObject getEndJsonObj() {
        // Final payloads take their status from the status field; the 0 error state passed here is
        // not used when end is true.
        return getIngJsonObj(true, 0);
    }

    /**
     * get server ing json obj
     *
     * @param end      is end or not
     * @param errState error state
     * @return ing json obj
     */
    private JSONObject getIngJsonObj(boolean end, int errState) {
        // Starts from the full start payload, so every report also carries the options, device
        // fields and dl_begin.
        final JSONObject json = getStartJsonObj();
        try {
            if (end) {
                // The 0 is stored back into the field, so repeated final payloads report the same
                // status.
                if (-1 == status) {
                    status = 0;
                }
                json.putOpt("status", status);
            } else {
                json.putOpt("status", errState);
            }

            // In append mode only the current segment's tasks are read here; earlier segments
            // enter through the cached fields and record.
            final Collection<ItemTask> itemTasks = groupTask.base.appendmode ? groupTask.appendedItemTasks : groupTask.itemTasks;

            final Set<String> hosts = DnsRecords.getAllHosts();

            final JSONObject json_localdns_ip = new JSONObject();
            final JSONObject json_localdns_time = new JSONObject();

            final JSONObject json_httpdns_ip = new JSONObject();
            final JSONObject json_httpdns_time = new JSONObject();

            // Each host gets local DNS and HTTP DNS entries only where that kind of record exists,
            // so a host can appear in one object and not the other.
            for (String host : hosts) {
                DnsRecords.DnsRecordInfo record = DnsRecords.getLocal(host);
                if (null != record) {
                    final JSONArray jsonArray = new JSONArray();
                    for (String ip : record.ips) {
                        jsonArray.put(ip);
                    }

                    json_localdns_ip.putOpt(host, jsonArray);
                    json_localdns_time.putOpt(host, record.time);
                }

                record = DnsRecords.getHttpDns(host);
                if (null != record) {
                    final JSONArray jsonArray = new JSONArray();
                    for (String ip : record.ips) {
                        jsonArray.put(ip);
                    }
                    json_httpdns_ip.putOpt(host, jsonArray);
                    json_httpdns_time.putOpt(host, record.time);
                }
            }

            json.putOpt("localdns_ips", json_localdns_ip);
            json.putOpt("localdns_cost", json_localdns_time);

            json.putOpt("resolve_ips", json_httpdns_ip);
            json.putOpt("resolve_cost", json_httpdns_time);

            hosts.clear();

            json.putOpt("network_lost", network_lost);
            json.putOpt("network_switch", network_switch);
            json.putOpt("app_switch", app_switch);

            json.putOpt("dl_retry", dl_retry);

            // A copy of record is used so that appending the current tasks below leaves the
            // cumulative record unchanged.
            final RtHttpCodeRecordInfo rtHttpCodeRecordInfo = new RtHttpCodeRecordInfo(record);

            final JSONObject json_job_files = new JSONObject();

            final int[] files = rct.getFilesCnt();
            final int files_total = files[0];
            final int files_transfer = files[1];
            json_job_files.putOpt("total", files_total);
            json_job_files.putOpt("transfer", files_transfer);
            json.putOpt("dl_job_files", json_job_files);

            // Begins from the folded segments; for the current tasks the total adds bytesRead of
            // tasks in state 0.
            long sizes_transfer = cachedBytesTransfer;
            long sizes_total = cachedBytesTotal;

            for (ItemTask itemTask : itemTasks) {
                sizes_transfer += itemTask.bytesTransfer;
                if (itemTask.state == 0) {
                    sizes_total += itemTask.bytesRead;
                }
                rtHttpCodeRecordInfo.append(itemTask);
            }


            final JSONObject json_job_sizes = new JSONObject();
            json_job_sizes.putOpt("transfer", sizes_transfer);
            json_job_sizes.putOpt("total", sizes_total);
            json.putOpt("dl_job_sizes", json_job_sizes);

            final long[] costs = rct.getCost();
            final long cost_total = costs[0];
            final long cost_transfer = costs[1];

            final JSONObject json_job_cost = new JSONObject();
            json_job_cost.putOpt("total", cost_total);
            json_job_cost.putOpt("transfer", cost_transfer);
            json.putOpt("dl_job_cost", json_job_cost);

            final JSONObject json_job_speed = new JSONObject();
            // Speeds are bytes per second: 5,000,000 bytes over 2,000 ms gives 2,500,000. A cost
            // of zero or less gives 0.
            final long speed_transfer = Math.max(0L
                    , 0 >= cost_transfer ? 0 : (sizes_transfer * 1000 / cost_transfer));
            final long speed_total = Math.max(0L
                    , 0 >= cost_total ? 0 : (sizes_total * 1000 / cost_total));
            json_job_speed.putOpt("transfer", speed_transfer);
            json_job_speed.putOpt("total", speed_total);
            json.putOpt("dl_job_speed", json_job_speed);

            // dl_files and dl_sizes are overwritten with cached plus current values, so the fields
            // keep whatever the last payload sent.
            dl_files = cachedDlFiles + itemTasks.size();
            json.putOpt("dl_files", dl_files);

            dl_sizes = cachedDlSizes;
            for (ItemTask itemTask : itemTasks) {
                dl_sizes += itemTask.downFile.size();
            }
            json.putOpt("dl_sizes", dl_sizes);

            // Finished minus failed over all files: 8 finished, 2 failed and 10 files give 0.6.
            // With no files the division is not finite, so 0 is sent instead.
            final float complete = (groupTask.finishCnt.get() - groupTask.failCnt.get()) / (float) dl_files;
            json.put("complete_rate", Utils.floor2(dl_files <= 0 ? 0 : complete));

            rtHttpCodeRecordInfo.appendResult(json);

            // Report time in seconds, taken anew for each payload.
            json.putOpt("dl_now", System.currentTimeMillis() / 1000);

            if (rangeTag.length() > 0) {
                json.putOpt("ext_range_tag", rangeTag.toString());
            }

        } catch (Exception e) {
            LogUtil.e(TAG, "getEndJsonObj exception: " + e);
        }

        return json;
    }

    /**
     * An in-progress payload carrying the JobCancel code, for a segment that is being replaced.
     */
    public String getAppendCancelJson() {
        return getJson2Post(State.AppendCancel);
    }

    /**
     * 获取上报的数据
     *
     * @param state Start/Ing/End
     * @return 上报的数据
     */
    public String getJson2Post(State state) {
        // A state that matches no case leaves json null, so "{}" is returned.
        JSONObject json = null;
        switch (state) {
            case Start:
                json = getStartJsonObj();
                break;
            case End:
                json = getEndJsonObj();
                break;
            case Ing:
                json = getIngJsonObj(false, ErrorState.InTheMiddle.code);
                break;
            case AppendCancel:
                json = getIngJsonObj(false, ErrorState.JobCancel.code);
                break;
        }

        if (null == json) {
            json = new JSONObject();
        }

        return json.toString();
    }

    /**
     * mark start time if needed
     */
    public void markStartIf() {
        if (0 == dl_begin_time) {
            dl_begin_time = System.currentTimeMillis() / 1000;
        }
    }

    /**
     * get default url
     *
     * @return default url
     */
    private String getDefaultUrl() {
        String default_url = REPORT_URL;

        if (null != groupTask) {
            default_url = Utils.getUrl(groupTask.base.oversea, REPORT_URL);
        }

        return default_url;
    }

    /**
     * 获取Url，如果url为空则使用默认的URL
     *
     * @return url
     */
    public String getUrl() {
        return TextUtils.isEmpty(url) ? getDefaultUrl() : url;
    }

    /**
     * @param ids ids format: 1,2,3,4,5,6
     * @return a set of &param ids
     */
    public static Set<String> idToSet(String ids) {
        // A null input gives an empty set. Empty tokens are dropped and duplicates collapse, so
        // "1,,2,1" gives {1, 2}.
        final Set<String> id_set = new HashSet<>();

        if (null == ids) {
            return id_set;
        }

        final String[] split = ids.split(",");
        for (String s : split) {
            if (!TextUtils.isEmpty(s)) {
                id_set.add(s);
            }
        }

        return id_set;
    }

    /**
     * @param value &param must not containerr comma
     * @return ids with format :1,2,3,4,5,6
     */
    public static String idToString(Set<String> value) {
        // The join order follows the set's iteration order. Ids containing a comma would be split
        // into several ids by idToSet when read back.
        final StringBuilder sb = new StringBuilder();

        if (null == value || value.isEmpty()) {
            return "";
        }

        final Iterator<String> iterator = value.iterator();
        while (iterator.hasNext()) {
            final String next = iterator.next();
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(next);
        }

        return sb.toString();
    }

    /**
     * append rang tag
     *
     * @param tag rang tag
     */
    public void appendRangeTag(Object tag) {
        // Tags are joined in call order: appending "a" then "b" gives "a|b".
        if (rangeTag.length() > 0) {
            rangeTag.append("|");
        }
        rangeTag.append(tag);
    }

    /**
     * save self info to disk
     */
    public void saveSelf() {
        // Reads the id list, adds this report's orbit id, and writes the Base64 (NO_WRAP) payload
        // with its target URL under __target_url through SpUtil.append, together with the updated
        // list. If anything throws, the error is logged.
        final Set<String> ids = idToSet(SpUtil.getString(KEY_STORE_IDS, ""));

        final String key = this.orbit_id;
        ids.add(key);

        try {
            // Saved payloads always carry the in-progress code, whatever the task's real state.
            final JSONObject json = getIngJsonObj(false, ErrorState.InTheMiddle.code);
            json.putOpt("__target_url", getUrl());

            SpUtil.append(key
                    , Base64.encodeToString(json.toString().getBytes()
                            , Base64.NO_WRAP)
                    , KEY_STORE_IDS, idToString(ids));

            LogUtil.i(TAG, "report save");
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(TAG, "saveSelf: " + e);
        }
    }

    /**
     * remove from disk
     */
    public void eraseSelf() {
        // Removes the orbit id from the list and writes null as the payload value under that key.
        final Set<String> ids = idToSet(SpUtil.getString(KEY_STORE_IDS, ""));

        final String key = this.orbit_id;
        ids.remove(key);

        SpUtil.append(key, null, KEY_STORE_IDS, idToString(ids));

        LogUtil.i(TAG, "report erase");
    }

    /**
     * Network, app-switch and retry counters and rangeTag are kept; only the segment caches and
     * record are cleared.
     */
    public void resetOnAppendCancel() {
        localCheckCnt = 0;
        localCheckTime = 0;
        appendSegmentTime = 0;
        cachedBytesTransfer = 0;
        cachedBytesTotal = 0;
        cachedDlFiles = 0;
        cachedDlSizes = 0;
        record.clear();
    }

    public enum State {
        Start,
        /**
         * 以下属于终态
         */
        End,
        /**
         * 以下属于中间状态
         */
        Ing,
        /**
         * 分片 任务被替换
         */
        AppendCancel,
    }
}
