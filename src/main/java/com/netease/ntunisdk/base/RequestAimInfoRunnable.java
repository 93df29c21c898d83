/*
 * Refreshes the JSON cached in the JF_AIM_INFO prop. It starts from the cached object, fetches one
 * URL once and merges every key of the reply into the object. It then saves the result and, when
 * useNewSdkProcedure is true, dispatches an Activation event.
 */
package com.netease.ntunisdk.base;

import android.text.TextUtils;

import com.netease.ntunisdk.base.function.g;
import com.netease.ntunisdk.base.utils.NetUtil;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

final class RequestAimInfoRunnable implements Runnable {
    final SdkBase base;

    RequestAimInfoRunnable(SdkBase base) {
        this.base = base;
    }

    @Override
    public final void run() {

        JSONObject jsonObjRes = new JSONObject();
        // A malformed cache is logged and replaced by an empty object, so the fetch still runs.
        try {
            //读取本地缓存下来的结果
            String dataJsonStr = base.getPropStr("JF_AIM_INFO", "{}");
            jsonObjRes = new JSONObject(dataJsonStr);

        } catch (JSONException e) {
            UniSdkUtils.d("UniSDK Base", "get aimInfoJson exception:" + e.getMessage());
        }
        UniSdkUtils.d("UniSDK Base", "get aimInfoJson from local is:" + base.getPropStr("JF_AIM_INFO"));
        String req_url = SdkMgr.getInst().getPropStr("SDK_WHO_REQ_URL");
        if (TextUtils.isEmpty(req_url)) {
            // When SDK_WHO_REQ_URL is unset, the EB prop picks the endpoint: 1 chooses the global
            // one and any other value the default one.
            if(SdkMgr.getInst().getPropInt("EB", 0) == 1)
                req_url = "https://lookup-global.example/";
            else
                req_url = "https://lookup.example/";
        }
        if (TextUtils.isEmpty(req_url)) {
            UniSdkUtils.i("UniSDK Base", "null or empty url, request aim info will not go on");
            return;
        }

        String result = NetUtil.doGetOnce(req_url);
        // An empty reply leaves the cache as it was and dispatches nothing.
        if (!TextUtils.isEmpty(result)) {
            try {
                JSONObject jo = new JSONObject(result);
                Iterator<String> it = jo.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    // The ip key, matched in any case, is stored as aim and also as the LOCAL_IP
                    // prop; other keys overwrite cached keys of the same name. For example, a
                    // cache of {aim:a, zone:z} with a reply of {Ip:b, city:c} becomes {aim:b,
                    // zone:z, city:c}, with LOCAL_IP set to b.
                    if ("ip".equalsIgnoreCase(key)) {
                        jsonObjRes.put("aim", jo.opt(key));
                        base.setPropStr("LOCAL_IP", jo.optString(key));
                    } else {
                        jsonObjRes.put(key, jo.opt(key));
                    }
                }
                base.setPropStr("JF_AIM_INFO", jsonObjRes.toString());
                if (base.useNewSdkProcedure()) {
                    base.dispatchDrpf(g.b(), "Activation");
                }
            } catch (JSONException e) {
                // A reply that is not a JSON object saves nothing and skips the dispatch.
                UniSdkUtils.d("UniSDK Base", "sauth aim info exception:" + e.getMessage());
            }
        }
        UniSdkUtils.d("UniSDK Base", "get aimInfoJson from who url is:" + base.getPropStr("JF_AIM_INFO"));
    }
}
