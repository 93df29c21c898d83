/*
 * Runs one Request through FetchUrl. It merges the common arguments with the request's own,
 * URL-encodes them into the query string for GET or into the body for POST, and parses the
 * response as JSON. Status 200 goes to request.parseContent. Any other status becomes an
 * ApiCallException built from the code and msg fields of the JSON. Transport failures, bad
 * encoding and unparsable bodies become ApiNetworkException.
 */
package com.netease.mpay.oversea.scan.server.modules;

import android.content.Context;

import com.netease.mpay.oversea.scan.Consts;
import com.netease.mpay.oversea.scan.server.modules.request.Request;
import com.netease.mpay.oversea.scan.server.net.FetchUrl;
import com.netease.mpay.oversea.scan.tasks.ApiConsts;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发出请求 (带上公共参数), 解析返回; 非 200 的返回是 {code, msg} 形式的错误
 */
public class ServerApi<Data> {
    private static final int ERR_BAD_RESPONSE = 5; // 返回内容无法解析, 按 FetchUrl 错误码处理

    private String mGameId;

    public ServerApi(Context context, String gameId) {
        mGameId = gameId;
    }

    public Data fetch(Request<Data> request) throws ApiCallException {
        // Common arguments are added first, so a request argument with the same key overrides the
        // common one.
        HashMap<String, String> args = getCommonArgs();
        args.putAll(request.getArgs());
        String url = request.url;
        byte[] content = null;
        FetchUrl.FetchUrlResponse response;
        try {
            String query = encode(args);
            if (request.method == Request.GET) {
                url += (url.contains("?") ? "&" : "?") + query;
            } else {
                content = query.getBytes("UTF-8");
            }
            response = FetchUrl.fetch(request.method, url, content);
        } catch (FetchUrl.FetchUrlException e) {
            // The network error carries FetchUrl's code, and its reason is null so that a local
            // message can be filled in later.
            throw new ApiCallException.ApiNetworkException(e.code, new ApiError(e.code, null));
        } catch (UnsupportedEncodingException e) {
            // Code 1 is the encoding error in FetchUrl's code table.
            throw new ApiCallException.ApiNetworkException(1, new ApiError(1, null));
        }

        try {
            // A null body becomes "", which the JSONObject constructor rejects with JSONException,
            // so an empty response ends up as code 5.
            JSONObject json = new JSONObject(response.content == null ? "" : new String(response.content, "UTF-8"));
            if (response.code != 200) {
                int code = json.optInt(ApiConsts.ApiResults.ERROR_CODE);
                // This exception is not caught by the catch below, so the server's code and msg
                // reach the caller unchanged.
                throw new ApiCallException(code, new ApiError(code, json.optString(ApiConsts.ApiResults.ERROR_REASON)));
            }
            return request.parseContent(json);
        } catch (JSONException | UnsupportedEncodingException e) {
            throw new ApiCallException.ApiNetworkException(ERR_BAD_RESPONSE, new ApiError(ERR_BAD_RESPONSE, null));
        }
    }

    private HashMap<String, String> getCommonArgs() {
        HashMap<String, String> args = new HashMap<>();
        TimeZone timeZone = TimeZone.getDefault();
        args.put(ApiConsts.ApiArgs.SDK_LANGUAGE, Consts.language.tag);
        args.put(ApiConsts.ApiArgs.TIME_ZONE, timeZone.getID());
        // getOffset returns milliseconds, so UTC+8 gives 28800000 / 1000 = 28800 seconds; the
        // offset includes daylight saving at the current moment.
        args.put(ApiConsts.ApiArgs.TIME_OFFSET, String.valueOf(timeZone.getOffset(System.currentTimeMillis()) / 1000));
        args.put(ApiConsts.ApiArgs.CI, Consts.UDID);
        args.put(ApiConsts.ApiArgs.CP, "android");
        args.put(ApiConsts.ApiArgs.CV, Consts.VERSION_CODE);
        args.put(ApiConsts.ApiArgs.LOGIN_CHANNEL, Consts.LOGIN_CHANNEL);
        args.put(ApiConsts.ApiArgs.APP_CHANNEL, Consts.APP_CHANNEL);
        args.put(ApiConsts.ApiArgs.APP_ID, mGameId);
        return args;
    }

    /**
     * Joins non-null entries as key=value pairs with &, both encoded as UTF-8 form data, in
     * HashMap iteration order, so the order of the arguments is not fixed.
     */
    private static String encode(HashMap<String, String> args) throws UnsupportedEncodingException {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : args.entrySet()) {
            // Null values are skipped entirely, so the key is not sent either.
            if (entry.getValue() == null) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append('&');
            }
            builder.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return builder.toString();
    }
}
