/*
 * Wraps the environment SDK's content checks for native code. It offers blocking calls, plus async
 * ones that run on a single worker thread and report back through native callbacks keyed by an id.
 */
package com.netease.neox;

import android.app.Activity;
import android.os.Bundle;

import com.netease.environment.EnvManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class PluginEnvSDK extends PluginBase {
    /**
     * Shared by all instances; ids start at 0 and rise by one per async request, wrapping to
     * negative after Integer.MAX_VALUE.
     */
    private static final AtomicInteger s_id = new AtomicInteger();
    private Activity m_activity;
    private ExecutorService m_async_service = null;

    @Override
    public String getName() { return "envsdk"; }

    @Override
    public void onCreate(Activity activity, Bundle savedInstance) {
        // A second onCreate shuts down the old executor, which still finishes tasks already
        // submitted, before a fresh one replaces it; requests then run one at a time in submission
        // order.
        if (m_async_service != null) {
            m_async_service.shutdown();
            m_async_service = null;
        }
        m_async_service = Executors.newSingleThreadExecutor();
        m_activity = activity;
    }

    //util
    public boolean initSdk(final String gameId, final String secretKey, final String host) {
        // Init is only posted to the UI thread, so true means the post didn't throw, not that the
        // SDK started.
        boolean bOK = true;
        try {
            m_activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    EnvManager.initSDK(m_activity, gameId, secretKey, host);
                }
            });
        }
        catch (Exception ex) {
            NXLog.logException(ex);
            NXLog.e("invoke envInitSdk failed");
            bOK = false;
        }
        return bOK;
    }

    public void enableLog(boolean enable) {
        EnvManager.enableLog(enable);
    }

    public String reviewNickname(final String name) {
        // Blocks the calling thread until the check returns.
        return EnvManager.reviewNicknameV2(name);
    }
    
    public String reviewWords(final String content, final String roleId, final String roleName) {
        return EnvManager.reviewWordsV2(roleId, roleName, content);
    }

    public int reviewNicknameAsync(final String nickname) {
        // The id returned to the caller is the one passed to the native callback, so native code
        // can match the result; onCreate must have run, or m_async_service is null.
        final int event_id = s_id.getAndIncrement();
        m_async_service.submit(new Runnable() {
            @Override
            public void run() {
                String result = EnvManager.reviewNicknameV2(nickname);
                NativeOnReviewNickName(event_id, result);
            }
        });

        return event_id;
    }
    
    public int reviewWordsAsync(final String level, final String channel, final String content) {
        final int event_id = s_id.getAndIncrement();
        m_async_service.submit(new Runnable() {
            @Override
            public void run() {
                String result = EnvManager.reviewWordsV2(level, channel, content);
                NativeOnReviewWords(event_id, result);
            }
        });

        return event_id;
    }
    
    private static native void NativeOnReviewNickName(int callback_id, String result);
    private static native void NativeOnReviewWords(int callback_id, String result);
};
