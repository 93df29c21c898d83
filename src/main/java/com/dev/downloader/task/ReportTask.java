/*
 * Sends one download statistics report for a ReportInfo in a given state, and stores failed HTTP
 * sends for a later retry. The public post methods all lead into start. start applies config
 * gating, builds the JSON body, and delivers it through the Messenger plugin when it is ready, or
 * through an asynchronous OkHttp POST otherwise. A failed POST is wrapped, Base64-encoded and
 * appended to a numbered SpUtil list. The static resendAll walks that list later and resends each
 * entry synchronously until one fails.
 */
package com.dev.downloader.task;

import android.text.TextUtils;
import android.util.Base64;

import com.dev.downloader.DownloadClient;
import com.dev.downloader.model.ConfigModel;
import com.dev.downloader.model.ReportInfo;
import com.dev.downloader.plugin.Messenger;
import com.dev.downloader.utils.LogUtil;
import com.dev.downloader.utils.SpUtil;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;

import java.io.IOException;

import org.json.JSONObject;

public class ReportTask {

    private static final String TAG = ReportTask.class.getSimpleName();

    /**
     * The report source; start may overwrite its url from the project's config before reading it
     * back through getUrl.
     */
    public ReportInfo info;

    public ReportTask(ReportInfo info) {
        this.info = info;
    }

    public void postOnStart(){
        start(ReportInfo.State.Start);
    }

    public void postOnEnd(){
        start(ReportInfo.State.End);
    }

    public void postOnIng(){
        start(ReportInfo.State.Ing);
    }

    /**
     * Sends the given JSON as it is instead of building it from info; a null or empty json falls
     * back to info.getJson2Post.
     */
    public void postOnAppendCancel(String json){
        start(ReportInfo.State.AppendCancel,json);
    }

    private void start(ReportInfo.State state) {
        start(state,null);
    }

    private void start(ReportInfo.State state, String jsonToSend) {
        // Both flags default to true, so a ReportInfo without a group task is treated as a patch
        // job and is not gated by config.
        boolean isPatchType = true;
        boolean reportEnable = true;
        if (null != info.groupTask){
            // A group whose base is neither the other nor the list type counts as a patch job;
            // only those may send the Start report below.
            isPatchType = !(info.groupTask.base.isOtherType() || info.groupTask.base.isListType());

            // When the project has a report config, it decides whether reporting is enabled and
            // which url is used, replacing info.url.
            ConfigModel configModel = ConfigModel.getInstance(info.project);
            if(configModel != null && configModel.report != null) {
                reportEnable = configModel.report.enable;
                info.url = configModel.report.url;
            }
        }
        if(!reportEnable){
            LogUtil.i(TAG,"reportEnable from config is false, report will not send");
            return;
        }
        //只有patch类型任务在任务开始时汇报
        if(ReportInfo.State.Start == state && !isPatchType){
            LogUtil.i(TAG,"only patch type job will report when start");
            return;
        }
        if(TextUtils.isEmpty(jsonToSend)) {
            jsonToSend = info.getJson2Post(state);
        }
        final String url = info.getUrl();
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(jsonToSend)){
            LogUtil.e(TAG,"invalid report info");
            return;
        }
        // A final copy is needed because jsonToSend is reassigned above, so the anonymous callback
        // below cannot capture it directly.
        final String jsonToSend2 = jsonToSend;

        LogUtil.i(TAG, "report url - " + url);
        LogUtil.i(TAG,"report info - "+jsonToSend);

        // Every state except Start removes the stored record before sending, so a report that
        // later fails survives only in the fail list written by appendFailRecord.
        if(ReportInfo.State.Start != state) {
            info.eraseSelf();
        }

        // Only the HTTP branch records failures; a report handed to the Messenger gets no failure
        // handling here.
        Messenger messenger = Messenger.getInstance();
        if(messenger.ready()) {
            messenger.action(url, jsonToSend);
            LogUtil.i(TAG,"Log upload=messenger");
        }else{
            Request request = newReportRequest(url, jsonToSend2);
            DownloadClient.getClient(null).newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    LogUtil.e(TAG, "send report fail, " + e);
                    appendFailRecord(url, jsonToSend2);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.isSuccessful()) {
                        LogUtil.i(TAG, "send report suc");
                    } else {
                        LogUtil.e(TAG, "send report fail, " + response);
                        appendFailRecord(url, jsonToSend2);
                    }
                    // Closing the response releases the connection whether or not the send
                    // succeeded.
                    response.close();
                }
            });
        }
    }

    /**
     * Stores a failed report for resendAll. For example, with report_fail_cnt at "2" the wrapped
     * body goes to key report_fail_2 and the count becomes "3" in the same append call. The target
     * url travels inside the JSON under __target_url, along with the original send time in Unix
     * seconds and a resend flag. Any error, such as a body that is not JSON, is logged and the
     * report is dropped.
     */
    private void appendFailRecord(String url, String jsonToSend) {
        try {
            JSONObject jsonObject = new JSONObject(jsonToSend);
            jsonObject.putOpt("__target_url", url);
            jsonObject.putOpt("original_report_time", System.currentTimeMillis() / 1000);
            jsonObject.putOpt("resend", "true");
            jsonToSend = Base64.encodeToString(jsonObject.toString().getBytes(), Base64.NO_WRAP);

            int cnt = Integer.parseInt(SpUtil.getString("report_fail_cnt", "0"));
            SpUtil.append("report_fail_" + cnt, jsonToSend, "report_fail_cnt", "" + (cnt + 1));
        } catch (Exception e) {
            LogUtil.e(TAG, "appendFailRecord: " + e);
        }
    }

    /**
     * Resends stored failures newest first and blocks on each request. After index i succeeds, its
     * slot is cleared and the count is set to i, so entries 0 to i-1 stay queued. With three
     * records, success on 2 and failure on 1 leaves the count at 2. An empty slot or a failed send
     * stops the loop and keeps the rest for the next call.
     */
    public static void resendAll() {
        try {
            int cnt = Integer.parseInt(SpUtil.getString("report_fail_cnt", "0"));
            if (0 >= cnt) {
                return;
            }
            String jsonToSend;
            for (int i = cnt - 1; i >= 0; --i) {
                jsonToSend = SpUtil.getString("report_fail_" + i, null);
                if (TextUtils.isEmpty(jsonToSend)) {
                    break;
                }
                jsonToSend = new String(Base64.decode(jsonToSend, Base64.NO_WRAP));
                if (resend(jsonToSend)) {
                    SpUtil.append("report_fail_" + i, null, "report_fail_cnt", "" + i);
                } else {
                    break;
                }
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "resendAll: " + e);
        }
    }

    /**
     * Removes __target_url so it is used as the destination but not sent in the body; the time and
     * resend fields remain. Returns false on bad JSON, an unusable url or an IO error.
     */
    public static boolean resend(String jsonToSend) {
        boolean ret = false;
        try {
            JSONObject jsonObject = new JSONObject(jsonToSend);
            final String url = (String) jsonObject.remove("__target_url");
            ret = syncResend(url, jsonObject.toString());
        } catch (Exception e) {
            LogUtil.e(TAG, "resend: " + e);
        }
        return ret;
    }

    /**
     * Runs the POST on the calling thread through execute, unlike the enqueue in start.
     */
    private static boolean syncResend(String url, String jsonToSend) throws IOException {
        LogUtil.i(TAG, "resend report url - " + url);
        LogUtil.i(TAG, "resend report info - " + jsonToSend);

        Request request = newReportRequest(url, jsonToSend);
        Response response = DownloadClient.getClient(null).newCall(request).execute();
        boolean isSuc = response.isSuccessful();
        if (isSuc) {
            LogUtil.i(TAG, "resend report suc");
        } else {
            LogUtil.e(TAG, "resend report fail, " + response);
        }
        response.close();
        return isSuc;
    }

    /**
     * Tags the request with its url under the String class key.
     */
    private static Request newReportRequest(String url, String jsonToSend) {
        return new Request.Builder()
                .url(url)
                .post(newRequestBody(jsonToSend)).tag(String.class, url).build();
    }

    /**
     * Writes the JSON as UTF-8 with an application/json content type, rebuilding the bytes from
     * the string on each write.
     */
    private static RequestBody newRequestBody(final String jsonToSend) {
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return MediaType.parse("application/json");
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                sink.writeUtf8(jsonToSend);
            }
        };
    }

}
