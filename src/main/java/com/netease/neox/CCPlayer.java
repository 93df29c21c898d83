/*
 * Wraps one IjkMediaPlayer for native engine code. The native side calls the public methods to
 * configure, start and control playback of live streams or on-demand URIs. Player callbacks arrive
 * here and are forwarded to static native methods, tagged with the handle set through setHandle.
 * Settings such as loop count, play rate and raw decoding are kept in fields so that initPlayer
 * can apply them to each new player, and their setters also push them to a live one. The player is
 * created lazily by playLive or playVOD and torn down by clearPlayer, which stop, destroy and
 * quality switches share.
 */
package com.netease.neox;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.List;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class CCPlayer implements
        IMediaPlayer.onGetVbrListListener,
        IMediaPlayer.OnErrorListener,
        IMediaPlayer.OnRequestUpdateTexture,
        IMediaPlayer.OnCompletionListener,
        IMediaPlayer.onReportStatics,
        IMediaPlayer.OnSeekCompleteListener,
        IMediaPlayer.onNotifyIsFreeStreamListener,
        IMediaPlayer.OnRawDecodeListener,
        IMediaPlayer.OnBufferingUpdateListener {
    /**
     * The current player, or null before the first play call and after clearPlayer. Most methods
     * treat null as no playback and either do nothing or return 0.
     */
    private IjkMediaPlayer m_player = null;

    /**
     * Set by login. playLive refuses to start without a source and reports an error instead.
     */
    private String m_src = null;
    private String m_urs = null;
    private int m_game_uid = 0;
    private String m_device_id = null;
    private String m_extra_info = "";
    private int m_width = 0;
    private int m_height = 0;
    /**
     * Quality passed to StartPlay. It stays empty until setVbr or setVbrList fills it.
     */
    private String m_curVbr = "";
    /**
     * Qualities reported by the player. While this is null, setVbr accepts any non-empty value
     * without checking it.
     */
    private List<String> m_vbrList = null;
    private String m_url = null;
    /**
     * Set by the texture request callback and cleared by whichever texture method consumes it, so
     * one request leads to at most one upload through updateExternal or needUpdateExternal.
     */
    private boolean m_update_texture = false;
    /**
     * Native receiver of forwarded events. Zero means nobody listens, and every forward is
     * skipped.
     */
    private long m_handle = 0;
    /**
     * Latches after the first video ready notification so that it is sent once per player.
     * clearPlayer resets it.
     */
    private boolean m_is_video_ready = false;
    private boolean m_is_free_flow = false;
    /**
     * These three settings outlive any single player and are reapplied by initPlayer each time a
     * player is created.
     */
    private int m_loop_count = 1;
    private float m_play_rate = 1.0f;
    private boolean m_is_decode_raw_data = false;

    private Activity m_context = null;

    public CCPlayer(Activity context) {
        m_context = context;
    }

    /**
     * Listeners are detached first so that the player stops calling into this object while it is
     * being stopped and released.
     */
    void clearPlayer() {
        if (m_player != null) {
            m_player.setOnGetVbrListListener(null);
            m_player.setOnErrorListener(null);
            m_player.setOnReUpdateTextureListener(null);
            m_player.setOnCompletionListener(null);
            m_player.setOnReportStatics(null, null);
            m_player.setOnSeekCompleteListener(null);
            m_player.setNotifyIsFreeStreamListener(null);
            m_player.setOnBufferingUpdateListener(null);
            m_player.setRawDecoderListener(null);
            IjkMediaPlayer player = m_player;
            synchronized (this) { // a callback on a player thread sees this player or none, never a released one
                m_is_video_ready = false;
                m_player = null;
            }
            // Stop and release run on the saved reference after the field is cleared, outside the
            // lock.
            player.stop();
            player.release();
        }
    }

    void destroy() {
        // Clearing the handle before teardown keeps any event raised during shutdown from reaching
        // the native side.
        setHandle(0);

        clearPlayer();
    }

    public int getTextureName() {
        return (m_player != null) ? m_player.getTextureName() : 0;
    }

    /**
     * Creates and configures a player only when none exists. A second call with a live player
     * changes nothing, so later setting changes reach that player only through their setters.
     */
    private void initPlayer() {
        if (m_player == null) {
            m_player = new IjkMediaPlayer();
            m_player.setDevMode(false);
            m_player.setMediaCodecEnabled(true);
            m_player.setRenderSurfaceEnabled(true);
            m_player.setOnGetVbrListListener(this);
            m_player.setOnErrorListener(this);
            m_player.setOnReUpdateTextureListener(this);
            m_player.setOnCompletionListener(this);
            m_player.setOnReportStatics(m_context, this);
            m_player.setOnSeekCompleteListener(this);
            m_player.setNotifyIsFreeStreamListener(this);
            m_player.setOnBufferingUpdateListener(this);
            m_player.setLoopLocalFileNumber(m_loop_count);
            m_player.setRawDecoderListener(this);
            m_player.setDecodeRawData(m_is_decode_raw_data? 1:0);
            m_player.setSpeed(m_play_rate);
        }
    }

    public void playLive(String url) {
        m_url = url;

        initPlayer();

        // An already playing player makes this a no-op. A second call with a new URL only records
        // the URL and does not switch streams.
        if (m_player.isPlaying()) {
            return;
        }
        // Without a source from login, the failure is reported to the native side and no stream
        // starts. The player created above is kept.
        if (m_src == null || m_src.isEmpty()) {
            synchronized (this) {
                if (m_handle != 0) {
                    nativeOnError(m_handle);
                }
            }
            return;
        }

        String urs = m_urs;
        // A missing account falls back to a fixed guest string.
        if (urs == null || urs.isEmpty()) {
            urs = "guest@mail.example";
        }

        String device_id = m_device_id;
        // With no supplied device id, the telephony id is read only if READ_PHONE_STATE is
        // granted, which is checked on API 23 and up. If the read throws or returns null, a fixed
        // string is used. A denied permission leaves device_id null or empty.
        if (device_id == null || device_id.isEmpty()) {
            boolean has_permission = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int per = m_context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
                if (per != PackageManager.PERMISSION_GRANTED)
                    has_permission = false;
            }
            if (has_permission) {
                try {
                    TelephonyManager tm = (TelephonyManager) m_context.getSystemService(Context.TELEPHONY_SERVICE);
                    device_id = tm.getDeviceId();
                } catch (Exception e) {
                    device_id = null;
                    Log.e("NeoXCCPlayer", "getDeviceId failed");
                }
                if (device_id == null)
                    device_id = "whatever";
            }
        }
        int error = m_player.StartPlay(url, m_src, urs, m_game_uid, device_id, m_curVbr, m_extra_info, m_is_free_flow);
        // A nonzero StartPlay result goes through the same native error callback as player errors.
        if (error != 0) {
            synchronized (this) {
                if (m_handle != 0) {
                    nativeOnError(m_handle);
                }
            }
        }
    }

    public void enableFreeFlow(boolean enable) {
        m_is_free_flow = enable;
    }

    public boolean isFreeFlowEnabled() {
        return  m_is_free_flow;
    }

    public void playVOD(String uri) {
        m_url = uri;

        initPlayer();

        if (m_player.isPlaying()) {
            return;
        }
        // The on-demand path ignores login data and starts from the URI alone, with a fixed user
        // agent.
        m_player.setAvFormatOption("user-agent", "ccplayersdk");
        int error = m_player.StartPlay(uri);
        if (error != 0) {
            synchronized (this) {
                if (m_handle != 0) {
                    nativeOnError(m_handle);
                }
            }
        }
    }

    public void login(String src, String urs, String token) {
        // These values are read at the next playLive call, so they do not affect a stream that is
        // already running.
        m_src = src;
        m_urs = urs;
    }

    public void setUserInfo(int uid, String device) {
        m_game_uid = uid;
        m_device_id = device;
    }

    public void setExtraInfo(String class_id) {
        // Null is stored as an empty string, so StartPlay always receives non-null extra info.
        if (class_id == null) {
            m_extra_info = "";
        }
        else {
            m_extra_info = class_id;
        }
    }

    public void stop() {
        clearPlayer();
    }

    public void setVolume(float volume) {
        if (m_player != null) {
            m_player.setVolume(volume, volume);
        }
    }

    public void setVbr(String vbr) {
        // Before any list arrives, any non-empty value is taken and the player is cleared. Once a
        // list exists, only a different value that appears in it is taken. A restart through
        // playLive happens only if a player existed and a URL is stored. Example: with list [a, b]
        // and current a, setVbr("b") clears the player and replays m_url, while setVbr("c") does
        // nothing.
        if (vbr != null && ! vbr.isEmpty()) {
            boolean need_restart = false;
            boolean need_destroy = false;
            if (m_vbrList == null) {
                m_curVbr = vbr;
                need_destroy = true;
                if (m_player != null)
                    need_restart = true;
            }
            else {
                if (!m_curVbr.equals(vbr) && m_vbrList.contains(vbr)) {
                    m_curVbr = vbr;
                    need_destroy = true;
                    if (m_player != null)
                        need_restart = true;
                }
            }
            if (need_destroy) {
                clearPlayer();
            }
            if (need_restart) {
                if (m_url != null && !m_url.isEmpty())
                    playLive(m_url);
            }
        }
    }

    public int getWidth() {
        return m_width;
    }

    public int getHeight() {
        return m_height;
    }

    public float[] getTransformMatrix() {
        return m_player.getTransformMatrixFlipV();
    }

    public void updateExternal() {
        // Consumes a pending texture request and uploads the frame in one locked step, so the
        // player cannot be cleared in between.
        synchronized (this) {
            if (m_update_texture && (m_player != null)) {
                m_update_texture = false;
                m_player.updateTextureContent();
            }
        }
    }

    /**
     * Clears the flag when it returns true, so a caller that gets true must call doUpdateExternal
     * itself or the frame is skipped.
     */
    public boolean needUpdateExternal() {
        synchronized (this) {
            if (m_update_texture && m_player != null) {
                m_update_texture = false;
                return true;
            }
            return false;
        }
    }

    /**
     * Uploads whenever a player exists, whatever the flag says.
     */
    public void doUpdateExternal() {
        synchronized (this) {
            if (m_player != null) {
                m_player.updateTextureContent();
                m_update_texture = false;
            }
        }
    }

    public void setHandle(long handle) {
        // Locked so that callbacks on player threads see handle changes consistently. Setting 0
        // stops all forwarding.
        synchronized (this) {
            m_handle = handle;
        }
    }

    public long getDuration() {
        return (m_player != null) ? m_player.getDuration() : 0;
    }

    public long getCurrentPosition() {
        return (m_player != null) ? m_player.getCurrentPosition() : 0;
    }

    public void pause() {
        if (m_player != null) {
            // An IllegalStateException from the player is printed and turned into a native error
            // callback instead of being propagated. resume and seekTo do the same.
            try {
                m_player.pause();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                synchronized (this) {
                    if (m_handle != 0) {
                        nativeOnError(m_handle);
                    }
                }
            }
        }
    }

    public void resume() {
        if (m_player != null) {
            try {
                m_player.start();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                synchronized (this) {
                    if (m_handle != 0) {
                        nativeOnError(m_handle);
                    }
                }
            }
        }
    }

    public void seekTo(long msec) {
        if (m_player != null) {
            try {
                m_player.seekTo(msec);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                synchronized (this) {
                    if (m_handle != 0) {
                        nativeOnError(m_handle);
                    }
                }
            }
        }
    }

    public int openCCLiveApp(int sid, int subsid) {
        // Returns the player's result, or -1 when there is no player or the call throws
        // IllegalStateException.
        if (m_player != null) {
            try {
                return m_player.OpenCCAppWithRoomId(m_context, sid, subsid);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                synchronized (this) {
                    if (m_handle != 0) {
                        nativeOnError(m_handle);
                    }
                    return -1;
                }
            }
        }
        return -1;
    }

    public void setLoopCount(int count)
    {
        // The count is kept for future players and applied now if a player exists.
        // setDecodeRawData and setPlayRate follow the same pattern.
        m_loop_count = count;
        if (m_player != null) {
            m_player.setLoopLocalFileNumber(m_loop_count);
        }
    }

    public void setDecodeRawData(boolean decodeRawData)
    {
        m_is_decode_raw_data = decodeRawData;
        if (m_player != null) {
            m_player.setDecodeRawData(m_is_decode_raw_data? 1:0);
        }
    }

    public int getLoopCount()
    {
        return  m_loop_count;
    }

    public void setPlayRate(float rate)
    {
        m_play_rate = rate;
        if (m_player != null) {
            m_player.setSpeed(m_play_rate);
        }
    }

    public float getPlayRate()
    {
        return  m_play_rate;
    }

    public void onResume() {
        // These lifecycle hooks toggle display and mute rather than pausing, so a stream keeps
        // running silently while the activity is paused.
        if (m_player != null) {
            m_player.resumeVideoDisplay();
            m_player.setMuted(0);
        }
    }

    public void onPause() {
        if (m_player != null) {
            m_player.pauseVideoDisplay();
            m_player.setMuted(1);
        }
    }

    public void onDestroy() {
        destroy();
    }

    // IMediaPlayer.onGetVbrListListener
    @Override
    public void setVbrList(List<String> vbrList, String curVbr) {
        m_vbrList = vbrList;

        synchronized (this) {
            if (m_player != null) {
                // The current quality is taken from the player rather than from the curVbr
                // argument.
                m_curVbr = m_player.getCurrentPlayVbr();

                if (m_handle != 0) {
                    // The list is copied into an array of exactly its size for the native call.
                    String vbrs[] = new String[vbrList.size()];
                    nativeOnGetVbrList(m_handle, m_curVbr, vbrList.toArray(vbrs));
                }
            }
        }
    }

    // IMediaPlayer.OnErrorListener
    @Override
    public boolean onError(IMediaPlayer mp, int what, int extra) {
        Log.e("NeoXCCPlayer", "Error: " + what + "," + extra);

        synchronized (this) {
            if (m_handle != 0) {
                nativeOnError(m_handle);
            }
        }
        // Returning true tells IMediaPlayer that the error was handled.
        return true;
    }


    // IMediaPlayer.OnRequestUpdateTexture
    @Override
    public void onRequestUpdateTexture() {
        synchronized (this) {
            if (m_player != null) {
                // The size is refreshed on every request. The ready latch is set only when a
                // handle exists, so a request that arrives before setHandle does not latch, and a
                // later request still notifies.
                m_width = m_player.getVideoWidth();
                m_height = m_player.getVideoHeight();
            }
            m_update_texture = true;
            if ( ! m_is_video_ready && m_player != null) {
                if (m_handle != 0) {
                    m_is_video_ready = true;
                    nativeOnVideoReady(m_handle, m_width, m_height);
                }
            }
        }
    }

    // IMediaPlayer.OnRawDecodeListener
    @Override
    public void onRawImageAvailable( ByteBuffer frame0, int lineSize0, ByteBuffer frame1, int lineSize1,
        ByteBuffer frame2, int lineSize2, int pixelStride0, int pixelStride1, int pixelStride2, int width)
    {
        synchronized (this) {
            if (m_player != null) {
                m_width = m_player.getVideoWidth();
                m_height = m_player.getVideoHeight();
            }

            // Under the lock, the frame is forwarded before the one-time ready notification. The
            // buffers are handed to native code as received.
            boolean video_ready_notify = false;
            if (!m_is_video_ready && m_player != null && m_handle != 0) {
                m_is_video_ready = true;
                video_ready_notify = true;
            }

            if (m_player != null && m_handle != 0) {
                nativeOnBufferUpdate(m_handle, frame0, lineSize0, frame1, lineSize1, frame2,
                        lineSize2, pixelStride0, pixelStride1, pixelStride2, width);
            }

            if (video_ready_notify && m_player != null) {
                nativeOnVideoReady(m_handle, m_width, m_height);
            }
        }
    }

    public boolean isVideoReady() {
        // A positive size is also required, so a latch set by onCompletion without any frame still
        // reports false while the size is 0.
        return  m_is_video_ready && m_width > 0 && m_height > 0;
    }

    // IMediaPlayer.OnCompletionListener
    @Override
    public void onCompletion(IMediaPlayer mp) {
        synchronized (this) {
            if (m_player != null && m_handle != 0) {
                // Setting the latch here prevents a ready notification from following completion.
                m_is_video_ready = true;
                nativeOnVideoComplete(m_handle);
            }
        }
    }

    // IMediaPlayer.onReportStatics
    @Override
    public void reportHttpStatics(String stat) {
        synchronized (this) {
            // Unlike the other forwards, this one does not require a player, only a handle.
            if (m_handle != 0) {
                nativeOnReportStat(m_handle, stat);
            }
        }
    }

    // IMediaPlayer.OnSeekCompleteListener
    @Override
    public void onSeekComplete(IMediaPlayer mp) {
        synchronized (this) {
            if (m_player != null && m_handle != 0) {
                nativeOnSeekComplete(m_handle);
            }
        }
    }

    // IMediaPlayer.onNotifyIsFreeStreamListener
    @Override
    public void notifyIsFreeStream(int isFreeStream) {
        synchronized (this) {
            if (m_player != null && m_handle != 0) {
                // The new state is always stored but forwarded only if free flow was on before.
                // For example, old true and isFreeStream 0 stores and reports false, while old
                // false and isFreeStream 1 stores true with no report.
                boolean old = m_is_free_flow;
                m_is_free_flow = isFreeStream != 0;
                if (old) {
                    nativeOnFreeFlow(m_handle, m_is_free_flow);
                }
            }
        }
    }

    // IMediaPlayer.OnBufferingUpdateListener
    @Override
    public void onBufferingUpdate(IMediaPlayer mp, int percent) {
        synchronized (this) {
            if (m_player != null && m_handle != 0) {
                nativeOnBufferingUpdate(m_handle, percent);
            }
        }
    }
    /**
     * The handle argument of every event method is the value set through setHandle.
     */
    public static native void nativeOnGetVbrList(  long handle, String cur_vbr, String[] vbr_list);
    public static native void nativeOnError(       long handle);

    public static native void nativeOnBufferUpdate(
        long handle,
        ByteBuffer frame0, int lineSize0,
        ByteBuffer frame1, int lineSize1,
        ByteBuffer frame2, int lineSize2,
        int pixelStride0,int pixelStride1, int pixelStride2, int width
    );

    public static native void nativeOnVideoReady(  long handle, int width, int height);
    public static native void nativeOnVideoComplete(long handle);
    public static native void nativeOnReportStat(  long handle, String stat);
    public static native void nativeOnSeekComplete(long handle);
    public static native void nativeOnFreeFlow(long handle, boolean isFreeFlow);
    public static native void nativeOnBufferingUpdate(long handle, int percent);
}
