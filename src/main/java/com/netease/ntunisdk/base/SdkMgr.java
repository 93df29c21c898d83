package com.netease.ntunisdk.base;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The UniSDK's start and its entry: init() creates the channels listed in the config that ships with the app
 * (res/raw/unisdk_config.json, "channels": class names) on the game's activity. The channel not marked
 * INNER_MODE_SECOND_CHANNEL is the main one that getInst() returns; the others go into its sdkInstMap in the
 * listed order. A listed channel whose class is not in the build is skipped.
 */
public class SdkMgr {
    private static final String TAG = "UniSDK SdkMgr";
    private static final String BASE_VERSION = "1.0.0";

    private static GamerInterface inst;

    public static GamerInterface getInst() {
        return inst;
    }

    public static String getBaseVersion() {
        return BASE_VERSION;
    }

    public static void init(Context ctx) {
        inst = null;
        JSONObject config = readConfig(ctx);
        JSONArray names = config.optJSONArray("channels");
        SdkBase main = null;
        List<SdkBase> channels = new ArrayList<>();
        for (int i = 0; names != null && i < names.length(); i++) {
            String name = names.optString(i);
            SdkBase sdk;
            try {
                sdk = (SdkBase) Class.forName(name).getConstructor(Context.class).newInstance(ctx);
            } catch (ClassNotFoundException e) {
                UniSdkUtils.i(TAG, "channel " + name + " not in the build, skipped");
                continue;
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("cannot create channel " + name, e);
            }
            channels.add(sdk);
            if (1 != sdk.getPropInt("INNER_MODE_SECOND_CHANNEL", 0)) main = sdk;
        }
        if (main == null) {
            UniSdkUtils.e(TAG, "no main channel");
            return;
        }
        for (SdkBase sdk : channels) {
            if (sdk != main) main.sdkInstMap.put(sdk.getChannel(), sdk);
        }
        inst = main;
        for (final SdkBase sdk : channels) {
            UniSdkUtils.i(TAG, "channel " + sdk.getChannel() + " " + sdk.getSDKVersion() + " (" + sdk.getClass().getName() + ")");
            sdk.doSepcialConfigVal(config);
            sdk.init(new OnFinishInitListener() {
                @Override
                public void finishInit(int code) {
                    UniSdkUtils.i(TAG, "channel " + sdk.getChannel() + " init: " + code);
                }
            });
        }
    }

    private static JSONObject readConfig(Context ctx) {
        int id = ctx.getResources().getIdentifier("unisdk_config", "raw", ctx.getPackageName());
        try (InputStream in = ctx.getResources().openRawResource(id)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return new JSONObject(out.toString("UTF-8"));
        } catch (IOException | JSONException e) {
            throw new RuntimeException("cannot read unisdk_config", e);
        }
    }
}
