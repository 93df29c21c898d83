/*
 * Holds the options of one download request, parsed once from a JSON object by newInstance, which
 * fills each field with a default when its key is absent and normalizes a few values. The type
 * string drives the isListType, isPatchType and isOtherType checks. fetchConfig loads the project
 * config into the config field on demand.
 */
package com.dev.downloader.model;

import android.net.Uri;
import android.text.TextUtils;

import com.dev.downloader.constant.DownloadType;
import com.dev.downloader.constant.ParamConst;
import com.dev.downloader.constant.ThreadMode;
import com.dev.downloader.utils.CpuCoreUtil;
import com.dev.downloader.utils.DownloadTypeUtil;
import com.dev.downloader.utils.LogUtil;
import com.dev.downloader.utils.Utils;

import java.util.Locale;

import org.json.JSONObject;

public class BaseModel
{
    private static final String TAG = "BaseModel";

    public String projectid;            // 业务方id
    public boolean wifionly;            // 只WIFI下载
    public boolean logopen;             // 输出log
    public short oversea;               // 是否海外版本
    public short threadnum;             // 同时下载线程数目
    public String downloadid;
    protected String type;              // 下载资源类别
    public boolean isrenew;
    public String configurl;            // 配置的URL
    public String chf;                  // [hash check function]
    public int networkTimeout;
    public int readTimeout;             // 网络获取数据流超时时间
    public int connectTimeout;          // 网络握手超时
    public int dnsTimeout;              // DNS 解析超时
    public short priority;              // 任务优先级 最大9
    public String rootpath;             // root目录
    public Uri rooturi;                 // root Uri
    public int callbackInterval;        // 下载进度回调间隔 0不回调
    public short retry;                 // 重试次数 最少1
    public short failover;
    public boolean rammode;             // ram下载
    public int ramlimit;                // ram下载的最大文件大小
    public String env;
    public boolean needrefresh;         // 是否跳过本地缓存配置文件，强制从URL中捞取配置
    public boolean appendmode;          // 是否是追加下载模式
    public boolean notificationOff;     // 是否关闭通知栏显示
    public boolean mergemode;
    public int mergespace;
    public int mergemax;
    public int mergefile;
    public boolean notusecdn;           // 不使用CDN资源
    public String urlVerify;

    public boolean callbackFinishFilter;
    public int callbackFinishInterval;  // 多文件下载结束回调间隔时间
    public int callbackFinishCount;     // 多文件下载结束回调文件数目

    public String dltFilelist = null;   // 需要下载的队列
    public long dltSize = 0L;           // 队列文件大小
    public int dltCount = 0;            // 下载数量
    public int dltOffset = 0;           // 偏移量

    /**
     * Lower-cased accept_encoding_type with br replaced by identity; the Raw field keeps the
     * lower-cased value as given.
     */
    public String acceptEncodingType;
    public String acceptEncodingTypeRaw;

    /**
     * -1 when the key is absent.
     */
    public long availableSpaceLeft;

    public JSONObject headers;
    public short skipHead = 0;

    public String dlListError = null;

    public int netlimit = 0;

    /**
     * Filled by fetchConfig; null until then.
     */
    public ConfigModel config = null;
    public boolean invalidInitType = false;

    /**
     * Private so that instances come only from newInstance.
     */
    private BaseModel() {}


    public static BaseModel newInstance(JSONObject jsonObject)
    {
        BaseModel model = new BaseModel();

        model.projectid = jsonObject.optString("projectid");

        // optString gives an empty string for a missing key, which is not true, so these flags
        // default to false.
        model.wifionly = jsonObject.optString("wifionly").equalsIgnoreCase("true");
        model.logopen = jsonObject.optString("logopen").equalsIgnoreCase("true");
        // -1 when absent, which isOversea treats as not oversea.
        model.oversea = (short) jsonObject.optInt("oversea", -1);
        model.downloadid = jsonObject.optString("downloadid");
        // Without threadnum, the count follows GlobalOptions.mode through getGlobalThreadNum.
        model.threadnum = (short) jsonObject.optInt("threadnum", getGlobalThreadNum());
        model.notusecdn = jsonObject.optString("notusecdn").equalsIgnoreCase("true");
        model.type = jsonObject.optString("type");
        // type must already be set here; list and update tasks renew by default, other types only
        // when isrenew is true.
        if(model.isListType())
        {
            model.isrenew = jsonObject.optString("isrenew", "true").equalsIgnoreCase("true");
        }
        else
        {
            model.isrenew = jsonObject.optString("isrenew").equalsIgnoreCase("true");
        }
        model.configurl = jsonObject.optString("configurl");
        // The hash function name defaults to md5 and is lower-cased with Locale.US, so the result
        // does not depend on the device locale.
        model.chf = jsonObject.optString("chf", "md5").toLowerCase(Locale.US);

        model.networkTimeout = jsonObject.optInt("network_timeout", 30 * 1000);
        model.connectTimeout = jsonObject.optInt("connect_timeout", ParamConst.DEFAULT_HTTP_TIMEOUT_MILLIS);
        model.readTimeout = jsonObject.optInt("read_timeout", ParamConst.DEFAULT_HTTP_TIMEOUT_MILLIS);
        model.dnsTimeout = jsonObject.optInt("dns_timeout", ParamConst.DEFAULT_DNS_TIMEOUT_MILLIS);

        final short defaultPriority = getDefaultPriority();
        // Capped at getMaxPriority with a default of 5; for example, a priority of 12 becomes 9.
        model.priority = (short) Math.min(jsonObject.optInt("priority", defaultPriority), getMaxPriority());

        model.rootpath = jsonObject.optString("rootpath");
        String rooturl = jsonObject.optString("rooturl");
        if(!TextUtils.isEmpty(rooturl))
        {
            model.rooturi = Uri.parse(rooturl);
        }

        model.callbackInterval = jsonObject.optInt("callback_interval", 500);
        // At least one attempt: 0 or a negative retry becomes 1, and a missing key gives 2.
        model.retry = (short) Math.max(1, (short) jsonObject.optInt("retry", 2));
        model.failover = (short) jsonObject.optInt("failover", 1);
        model.rammode = jsonObject.optString("rammode").equalsIgnoreCase("true");
        // 32 * 1024 * 1024 = 33554432 bytes, the default in-memory limit used by
        // InternalMemoryResponseIo.
        model.ramlimit = jsonObject.optInt("ramlimit", 32 * 1024 * 1024);
        model.env = jsonObject.optString("env");
        model.needrefresh = jsonObject.optString("needrefresh").equalsIgnoreCase("true");
        model.appendmode = jsonObject.optString("appendmode").equalsIgnoreCase("true");

        // Notifications stay on unless shownotificationbar is present and not true.
        model.notificationOff = !jsonObject.optString("shownotificationbar", "true").equalsIgnoreCase("true");

        model.mergemode = jsonObject.optString("mergemode").equalsIgnoreCase("true");
        model.mergespace = jsonObject.optInt("mergespace", 0);
        model.mergemax = jsonObject.optInt("mergemax", 512000);
        // At most 100; a missing key gives 0.
        model.mergefile = Math.min(jsonObject.optInt("mergefile", 0), 100);

        model.callbackFinishFilter = jsonObject.optString("callback_finish_filter").equalsIgnoreCase("true");
        // Merge mode turns on grouped finish callbacks by default, every 1000 ms or every 20
        // files, which makes useGroupCallback true unless both keys are set to 0 or less.
        model.callbackFinishInterval = jsonObject.optInt("callback_finish_interval", model.mergemode ? 1 * 1000 : 0);
        model.callbackFinishCount = jsonObject.optInt("callback_finish_count", model.mergemode ? 20 : 0);

        // The downlist object is optional; without it the queue fields keep their initial null and
        // zero values.
        JSONObject downList = jsonObject.optJSONObject("downlist");
        if(null != downList)
        {
            model.dltFilelist = downList.optString("filelist");
            model.dltSize = downList.optLong("size");
            model.dltCount = downList.optInt("count");
            model.dltOffset = downList.optInt("offset");
        }

        model.acceptEncodingTypeRaw = jsonObject.optString("accept_encoding_type").toLowerCase(Locale.US);
        model.acceptEncodingType = model.acceptEncodingTypeRaw;

        // br is swapped for identity before the check below, so it never reaches the warning.
        if(TextUtils.equals("br", model.acceptEncodingType))
        {
            model.acceptEncodingType = "identity";

            LogUtil.e(TAG, "android platform not support [br] at this moment, fallback to [identity]");
        }

        // Any other value, including the empty string from a missing key, only logs a warning and
        // is kept as is.
        if(!TextUtils.equals("gzip", model.acceptEncodingType) &&
           !TextUtils.equals("system", model.acceptEncodingType) &&
           !TextUtils.equals("identity", model.acceptEncodingType))
        {
            LogUtil.w(TAG, "android platform only support [gzip]([system]) and [identity]");
        }

        model.headers = jsonObject.optJSONObject("http_header");
        model.skipHead = (short) jsonObject.optInt("skiphead");

        // urlverify takes precedence and url_verify is only the fallback; if both are absent the
        // result is an empty string.
        model.urlVerify = jsonObject.optString("urlverify", jsonObject.optString("url_verify"));

        model.availableSpaceLeft = jsonObject.optLong("available_space_left", -1);

        // True when type is empty or not a valid base type according to DownloadTypeUtil.
        model.invalidInitType = TextUtils.isEmpty(model.type) || !DownloadTypeUtil.isValidBaseType(model.type);

        checkUrl(model);

        return model;
    }


    private static int getGlobalThreadNum()
    {
        // Maps the global performance mode to a ThreadMode for CpuCoreUtil: Low to Low, High to
        // Good, Extreme to Performance, and anything else to Balance.
        switch(GlobalOptions.mode)
        {
            case Low:
                return CpuCoreUtil.getThreadNum(ThreadMode.Low);
            case High:
                return CpuCoreUtil.getThreadNum(ThreadMode.Good);
            case Extreme:
                return CpuCoreUtil.getThreadNum(ThreadMode.Performance);
            case Default:
            default:
                return CpuCoreUtil.getThreadNum(ThreadMode.Balance);
        }
    }


    private static void checkUrl(BaseModel model)
    {
        // An empty configurl is left alone; one rejected by Utils.isHttpsUrl is logged and set to
        // null.
        if((!TextUtils.isEmpty(model.configurl)) && (!Utils.isHttpsUrl(model.configurl)))
        {
            LogUtil.e(TAG, "invalid configurl: " + model.configurl);
            model.configurl = null;
        }
    }


    public ConfigModel fetchConfig()
    {
        // When shouldDoConfig is false, the current config field is returned unchanged, and it is
        // null after newInstance.
        if(DownloadTypeUtil.shouldDoConfig(this))
        {
            this.config = ConfigModel.getInstance(this.projectid);

            // The stored config from ConfigModel.getInstance is reused unless none exists or
            // needrefresh is set; in that case createAndFetch builds one from these options.
            if((null != this.config) && !this.needrefresh)
            {
                LogUtil.i(TAG, this.config.useDefault ? "user default config" : "user local config");
            }
            else
            {
                this.config = ConfigModel.createAndFetch(this);
            }
        }

        return this.config;
    }


    public boolean isOtherType()
    {
        // Operator precedence makes this (type is Other, ignoring case) or notusecdn or empty
        // projectid, so any one of the three is enough.
        return ((!TextUtils.isEmpty(this.type)) && (DownloadType.Other.value.equalsIgnoreCase(this.type)) ||
                this.notusecdn ||
                TextUtils.isEmpty(this.projectid));
    }


    public boolean isListType()
    {
        // Update and List types both count as list downloads.
        return (!TextUtils.isEmpty(this.type)) &&
               (DownloadType.Update.value.equalsIgnoreCase(this.type) ||
                DownloadType.List.value.equalsIgnoreCase(this.type));
    }


    public boolean isPatchType()
    {
        // Gdl, Gph, Gsf and Patch types count as patch downloads.
        return (!TextUtils.isEmpty(this.type)) &&
               (DownloadType.Gdl.value.equalsIgnoreCase(this.type) ||
                DownloadType.Gph.value.equalsIgnoreCase(this.type) ||
                DownloadType.Gsf.value.equalsIgnoreCase(this.type) ||
                DownloadType.Patch.value.equalsIgnoreCase(this.type));
    }


    public boolean noAcceptEncodingType()
    {
        return TextUtils.isEmpty(this.acceptEncodingType);
    }


    public boolean acceptIdentity()
    {
        return TextUtils.equals("identity", this.acceptEncodingType);
    }


    public boolean isAetValid()
    {
        // Accepts an empty value and five encodings; compress and deflate pass here even though
        // newInstance warns about them.
        return noAcceptEncodingType() ||
               acceptIdentity() ||
               TextUtils.equals("gzip", this.acceptEncodingType) ||
               TextUtils.equals("system", this.acceptEncodingType) ||
               TextUtils.equals("compress", this.acceptEncodingType) ||
               TextUtils.equals("deflate", this.acceptEncodingType);
    }


    public boolean isOversea()
    {
        return 0 < oversea;
    }


    public boolean useGroupCallback()
    {
        // Grouped finish callbacks are on when either the count or the interval is positive.
        return (0 < this.callbackFinishCount) || (0 < this.callbackFinishInterval);
    }


    public String getType()
    {
        return this.type;
    }


    static short getDefaultPriority()
    {
        return 5;
    }


    public static short getMaxPriority()
    {
        return 9;
    }


    public void print()
    {
        LogUtil.i(TAG,
                  "Params projectid=" + projectid + ", wifionly=" + wifionly + ", logopen=" + logopen +
                          ", oversea=" + oversea + ", downloadid=" + downloadid + ", threadnum=" + threadnum +
                          ", isrenew=" + isrenew + ", type=" + type + ", configurl=" + configurl + ", chf=" + chf +
                          ", networkTimeout=" + networkTimeout + ", connectTimeout=" + connectTimeout +
                          ", readTimeout=" + readTimeout + ", dnsTimeout=" + dnsTimeout + ", priority=" + priority +
                          ", rootpath=" + rootpath + ", rooturi=" + rooturi + ", callbackInterval=" + callbackInterval +
                          ", retry=" + retry + ", failover=" + failover + ", rammode=" + rammode + ", ramlimit=" +
                          ramlimit + ", env=" + env + ", needrefresh=" + needrefresh + ", callbackFinishFilter=" +
                          callbackFinishFilter + ", callbackFinishInterval=" + callbackFinishInterval +
                          ", callbackFinishCount=" + callbackFinishCount + ", mergemode=" + mergemode + ", mergespace=" +
                          mergespace + ", mergemax=" + mergemax + ", mergefile=" + mergefile + ", dltFilelist=" +
                          dltFilelist + ", dltSize=" + dltSize + ", dltCount=" + dltCount + ", dltOffset=" + dltOffset
        );
    }
}
