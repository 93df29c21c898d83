/*
 * Reviews players' nicknames and chat text against the rules held by RegexGetter and answers with
 * a JSON string built by JsonUtils. initSDK stores the settings in SdkData and queues the rules'
 * load on the single worker. Every review is queued on that same worker, so it runs after the load
 * and after earlier reviews, while its caller waits up to TIME_OUT milliseconds. Until rules are
 * loaded, or when none could be had, the nickname, intercept and remind checks find nothing.
 */
package com.netease.environment;

import android.content.Context;

import com.netease.environment.action.ReplaceAction;
import com.netease.environment.config.InterceptWordsReturn;
import com.netease.environment.config.LogConfig;
import com.netease.environment.config.RemindWordsReturn;
import com.netease.environment.config.ReviewNickReturn;
import com.netease.environment.config.ReviewWordsReturn;
import com.netease.environment.config.SdkData;
import com.netease.environment.model.RegexGetter;
import com.netease.environment.utils.JsonUtils;
import com.netease.environment.utils.LogUtils;
import com.netease.environment.utils.UnicodeUtils;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

/**
 * The banned-word review SDK: reviews nicknames and chat text with the game's rules (RegexGetter).
 * Answers: 200 pass, 201 banned nickname, 202 intercepted, 203 remind, 206 replaced, 100 bad input or time out.
 */
public class EnvManager {
    private static final String TAG = "EnvManager";
    /**
     * Milliseconds that each review's caller waits in review before giving up with code 100.
     */
    private static final int TIME_OUT = 5000;
    // One worker: the rules' load that initSDK starts runs before the reviews asked after it.
    private static final ExecutorService sWorker = Executors.newSingleThreadExecutor();

    public static void initSDK(Context context, String gameId, String secretKey, String host) {
        // The application context is stored rather than the one passed in; RegexGetter and
        // LogConfig use it for their files.
        final Context appContext = context.getApplicationContext();
        SdkData.init(appContext, gameId, secretKey, host);
        sWorker.submit(new Runnable() {
            @Override
            public void run() {
                RegexGetter.update(appContext);
            }
        });
    }

    public static void enableLog(boolean enable) {
        LogUtils.enableLog(enable);
    }

    public static String reviewNicknameV2(final String nickname) {
        return review(new Callable<String>() {
            @Override
            public String call() {
                if (nickname == null || nickname.isEmpty()) {
                    return JsonUtils.getResultJsonString(100, "empty input", "-1", ReviewNickReturn.RETURN_1);
                }
                // The nickname is normalized first when the rules ask for it, and the id of the
                // first matching nickname rule is reported.
                String id = findMatch(RegexGetter.NICKNAME, normalize(nickname));
                if (id != null) {
                    return JsonUtils.getResultJsonString(201, "nickname illegal", id, ReviewNickReturn.RETURN_2);
                }
                return JsonUtils.getResultJsonString(200, "pass", "-1", ReviewNickReturn.RETURN_3);
            }
        }, ReviewNickReturn.RETURN_4, ReviewNickReturn.RETURN_5);
    }

    public static String reviewWordsV2(String level, String channel, final String content) {
        LogUtils.info(TAG, "review words, level " + level + ", channel " + channel);
        return review(new Callable<String>() {
            @Override
            public String call() throws Exception {
                if (content == null || content.isEmpty()) {
                    return JsonUtils.getResultJsonString(100, "empty input", "-1", ReviewWordsReturn.RETURN_1);
                }
                // Intercept and remind rules see the normalized text, while ReplaceWordsFast gets
                // both the original content and the normalized text.
                String text = normalize(content);
                String id = findMatch(RegexGetter.INTERCEPT, text);
                if (id != null) {
                    return JsonUtils.getResultJsonString(202, "intercept", id, InterceptWordsReturn.RETURN_1);
                }
                String replaced = ReplaceAction.ReplaceWordsFast(SdkData.getContext(), content, text);
                // Any ReplaceWordsFast result other than 200, such as 206 for replaced words, is
                // returned at once, so remind rules are checked only when nothing was replaced. An
                // answer that is not JSON throws, and review turns it into an exception result.
                if (new JSONObject(replaced).getInt("code") != 200) {
                    return replaced;
                }
                id = findMatch(RegexGetter.REMIND, text);
                if (id != null) {
                    return JsonUtils.getResultJsonString(203, "remind", id, RemindWordsReturn.RETURN_1);
                }
                return replaced;
            }
        }, ReviewWordsReturn.RETURN_2, ReviewWordsReturn.RETURN_3);
    }

    private static String normalize(String text) {
        return SdkData.getNormalize() ? UnicodeUtils.normalize(text) : text;
    }

    /**
     * Returns the key of the first pattern, in the map's order, that finds a match anywhere in the
     * text (find, not matches). Returns null when none matches or the kind has no rules.
     */
    private static String findMatch(String kind, String text) {
        for (Map.Entry<String, Pattern> entry : RegexGetter.getPatternMap(SdkData.getContext(), kind).entrySet()) {
            if (entry.getValue().matcher(text).find()) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Runs the task on the shared worker while the caller blocks. On timeout the task is cancelled
     * with an interrupt and code 100 "time out" is returned. Any other failure, including one
     * thrown inside the task, is written to the exception log and answered with the exception's
     * text. Time spent waiting behind a slow rules' load ahead in the queue counts against the
     * review's wait.
     */
    private static String review(Callable<String> task, String timeOutReturn, String exceptionReturn) {
        Future<String> future = sWorker.submit(task);
        try {
            return future.get(TIME_OUT, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            future.cancel(true);
            return JsonUtils.getResultJsonString(100, "time out", "-1", timeOutReturn);
        } catch (Exception e) {
            LogConfig.saveExceptionLog(e, TAG);
            return JsonUtils.getExceptionJsonString(e, exceptionReturn);
        }
    }
}
