/*
 * Lets native code create and drive live-stream players and exchange control and data messages
 * with the ZenviVex and CCLiveDataSdk singletons. Players are tracked in a list guarded by this
 * object's lock, so creating, destroying and the pause and resume forwarding can run on different
 * threads.
 */
package com.netease.neox;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.ZenviVex.ZenviVex;
import com.netease.cc.cclivedatasdk.CCLiveDataSdk;

import java.util.ArrayList;
import java.util.List;

public class PluginCCLive extends PluginBase {
    private Activity m_context = null;
    /**
     * Holds every player made by createCCPlayer until destroyCCPlayer removes it; read and changed
     * only under synchronized (this).
     */
    private ArrayList<CCPlayer> m_players = new ArrayList<CCPlayer>();

    @Override
    public String getName() { return "cclive"; }

    @Override
    public void onCreate(Activity activity, Bundle savedInstance) {
        // Kept for createCCPlayer, which must therefore run after onCreate or new players get a
        // null context.
        m_context = activity;
    }

    @Override
    public void onResume(Activity activity) {
        synchronized (this) {
            for (CCPlayer player : m_players) {
                player.onResume();
            }
        }
    }

    @Override
    public void onPause(Activity activity) {
        synchronized (this) {
            for (CCPlayer player : m_players) {
                player.onPause();
            }
        }
    }

    @Override
    public void onStop(Activity activity) {
    }

    @Override
    public void onRestart(Activity activity) {
    }

    @Override
    public void onWindowFocusChanged(Activity activity, boolean hasFocus) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResult) { }

    @Override
    public void onConfigurationChanged(Activity activity, Configuration newConfig) {
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent resultData) {
    }

    @Override
    public void onNewIntent(Activity activity, Intent newIntent) {
    }

    @Override
    public void onSaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onBackPressed(Activity activity) {
    }

    public boolean supportHardwareDecoder() {
        return true;
    }

    //util
    public CCPlayer createCCPlayer() {
        synchronized (this) {
            CCPlayer player = new CCPlayer(m_context);
            m_players.add(player);
            return player;
        }
    }

    public void destroyCCPlayer(CCPlayer player) {
        synchronized (this) {
            // A null player is ignored; otherwise it is destroyed before it leaves the list, so
            // pause and resume stop reaching it.
            if (player != null) {
                player.destroy();
                m_players.remove(player);
            }
        }
    }

    public int controlMsg(String jsonControl, int control) {
        return ZenviVex.shareInstance().control(jsonControl, control);
    }

    public String[] fetchMsg() {
        List<String> messages = ZenviVex.shareInstance().fetchMessage();
        // Null and empty results both come back as null rather than as an empty array.
        if (messages == null || messages.isEmpty())
            return null;
        return messages.toArray(new String[messages.size()]);
    }

    public int controlLiveData(String jsonControl) {
        return CCLiveDataSdk.control(jsonControl);
    }

    public String fetchLiveData() {
        return CCLiveDataSdk.getData();
    }
};
