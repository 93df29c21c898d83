/*
 * Fetches a project's config JSON over HTTP on the calling thread and fills a ConfigModel from it,
 * keeping a conditional-request cache in SpUtil. start reads the cached Base64 body and its stored
 * MD5, and sends the stored ETag as If-None-Match only when that MD5 matches the body. onResponse
 * parses a 200 body and stores the body, MD5 and Base64 ETag, or on 304 reuses the cached body.
 * Any failure goes to failFallback, which uses the cached body or else the built-in default, and
 * each path that parses ends with config.append.
 */
package com.dev.downloader.task;

import android.text.TextUtils;
import android.util.Base64;

import com.dev.downloader.DownloadClient;
import com.dev.downloader.constant.ConfigConst;
import com.dev.downloader.model.BaseModel;
import com.dev.downloader.model.ConfigModel;
import com.dev.downloader.utils.HashUtil;
import com.dev.downloader.utils.LogUtil;
import com.dev.downloader.utils.SpUtil;
import com.dev.downloader.utils.Utils;
import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;

import org.json.JSONObject;

public class ConfigTask {

    private static final String TAG = ConfigTask.class.getSimpleName();

    private final String url;
    private final String projectid;
    private final short oversea;
    private final ConfigModel config;
    final private String configurl;

    public ConfigTask(ConfigModel config, BaseModel base) {
        this(config, base.projectid, base.oversea, base.configurl, base.env);
    }

    public ConfigTask(ConfigModel out, String projectid, short oversea, String configurl, String env) {
        this.config = out;
        this.projectid = projectid;
        this.oversea = oversea;
        // Set before any copy, because copy passes oversea to HttpDnsServiceModel.
        this.config.oversea = oversea;
        this.configurl = configurl;
        url = getUrl(env);
    }

    /**
     * An explicit configurl wins over the template built from projectid. A non-empty env inserts a
     * subdomain; for example, env "test" turns "update.<dldomain>" into "update.test.<dldomain>".
     */
    private String getUrl(String env) {
        String url = this.configurl;
        if (TextUtils.isEmpty(url)) {
            url = String.format(Utils.getUrl(oversea, "https://impression.update.example/orbit/v3/%s.cfg"), projectid);
        }

        if (!TextUtils.isEmpty(env)) {
            String dldomain = Utils.getDlDomain(oversea);
            url = url.replace("update." + dldomain, "update." + env + "." + dldomain);
        }

        return url;
    }

    public void start() {
        LogUtil.i(TAG, "download config File");

        // The body is cached under "<projectid>_config", its MD5 under "<projectid>_config_md5",
        // and the ETag under "<md5>_etag".
        String data = SpUtil.getString(projectid + "_config", null);
        String olddata = null;
        String etag = null;
        String etagB64 = null;
        String oldmd5 = null;
        if (!TextUtils.isEmpty(data)) {
            olddata = new String(Base64.decode(data, Base64.NO_WRAP));
            // data is reused to hold the MD5 of the decoded cached body.
            data = HashUtil.calculateMd5(olddata);
            oldmd5 = SpUtil.getString(projectid + "_config_md5", null);
            // The stored ETag is sent only when the cached body still matches its recorded MD5, so
            // a 304 answer refers to the body the cache actually holds.
            if (TextUtils.equals(data, oldmd5)) {
                etagB64 = SpUtil.getString(oldmd5 + "_etag", null);
                try {
                    // A decode failure drops the ETag, which makes the request unconditional.
                    etag = TextUtils.isEmpty(etagB64) ? null : new String(Base64.decode(etagB64, Base64.NO_WRAP));
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.e(TAG, "" + e);
                    etag = null;
                }
            } else {
                etag = null;
            }
        }

        Request.Builder builder = new Request.Builder().url(url).get().tag(ConfigTask.class, this);
        if (null != etag) {
            builder.addHeader("If-None-Match", etag);
        }

        Request request = builder.build();
        Call call = DownloadClient.getClient(null).newCall(request);
        try {
            // An IOException from execute or from onResponse ends in failFallback with the cached
            // body.
            Response response = call.execute();
            LogUtil.i(TAG, "onResponse: " + response);
            onResponse(response, olddata, oldmd5, etagB64);
            response.close();
        } catch (IOException e) {
            LogUtil.e(TAG, "" + e);
            failFallback(e.getMessage(), olddata);
        }
    }

    public void onResponse(Response response, String olddata, String oldmd5, String oldetag) throws IOException {
        LogUtil.i(TAG, "config fetch req headers:" + response.request().headers());
        LogUtil.i(TAG, "config fetch resp headers:" + response.headers());
        JSONObject info = null;

        String errmsg = null;
        boolean isSuc = false;
        if (response.isSuccessful()) {
            try {
                String data = response.body().string();
                String newetag = response.header("etag");
                // A missing ETag is stored as an empty string, which start later treats as no
                // ETag.
                newetag = null == newetag ? "" : Base64.encodeToString(newetag.getBytes(), Base64.NO_WRAP);

                JSONObject object = new JSONObject(data);
                info = object;
                LogUtil.i(TAG, "Remote Config File. Info: " + info);
                // The body is parsed into the model before anything is cached, so a body that
                // fails to parse is never stored and the fallback runs instead.
                config.copy(object);

                config.md5 = HashUtil.calculateMd5(data);
                config.etagB64 = newetag;
                config.append();
                // Writes three key/value pairs at once: the Base64 body, its MD5, and the ETag
                // under a key built from that MD5.
                SpUtil.append(projectid + "_config", Base64.encodeToString(data.getBytes(), Base64.NO_WRAP), projectid + "_config_md5", config.md5, config.md5 + "_etag", newetag);
                response.body().close();
                config.useDefault = false;
                isSuc = true;
            } catch (Exception e) {
                errmsg = "Parse remote config content exception";
                LogUtil.w(TAG, errmsg + " : " + e);
            }
        } else if (304 == response.code()) {
            try {
                // On 304 the cached body is parsed again; if that fails, the catch leaves isSuc
                // false and the fallback runs.
                info = new JSONObject(olddata);
                config.copy(info);
                config.md5 = oldmd5;
                config.etagB64 = oldetag;
                config.append();
                isSuc = true;
                config.useDefault = false;
            } catch (Exception e) {
                errmsg = "Parse cached config content exception";
                LogUtil.w(TAG, errmsg + " : " + e);
            }
        } else {
            errmsg = "Request remote config error: " + response.code() + "/" + response.message();
        }
        if (!isSuc) {
            failFallback(errmsg, olddata);
        }
        config.oversea = oversea; //回填
    }

    /**
     * Prefers the cached body and leaves useDefault false; with no cache it parses the built-in
     * default for this project and oversea and sets useDefault. If parsing throws, the model is
     * not registered.
     */
    private void failFallback(String errmsg, String olddata) {//异常处理，读本地缓存或者默认配置
        try {
            if (!TextUtils.isEmpty(olddata)) {
                LogUtil.w(TAG, "Local Config File. Error: " + errmsg + ", Info: " + olddata);
                this.config.useDefault = false;
                this.config.copy(new JSONObject(olddata));
            } else {
                olddata = ConfigConst.getConfig(this.projectid, this.oversea);
                LogUtil.w(TAG, "Default Config File. " + errmsg + ", Info: " + olddata);
                this.config.useDefault = true;
                this.config.copy(new JSONObject(olddata));
            }
            this.config.append();
            config.oversea = oversea; //回填
        } catch (Exception fatal) {
            fatal.printStackTrace();
        }
    }
}
