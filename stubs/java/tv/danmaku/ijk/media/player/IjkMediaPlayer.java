// Stand-in for CC's ijkplayer (tv.danmaku.ijk.media.player.IjkMediaPlayer), outside code that no
// registry serves. No stream is fetched, decoded or rendered: the player keeps its state and calls the
// listeners it was given when the caller's actions imply them. Starting gives the stream's qualities
// (vbr list), a stats report, the free-flow answer, full buffering and the first frame (a texture
// update, or raw YUV planes when raw decoding is on); a seek completes; seeking a VOD to its end
// ends one loop, and the last loop completes it.
package tv.danmaku.ijk.media.player;

import android.content.Context;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

/**
 * StartPlay resets the size to 1280x720, the position and the loop count, then fires its callbacks
 * synchronously on the caller's thread. Live play keeps the requested vbr if it is listed, else
 * the first. Only seekTo moves the position, so a VOD never advances by itself: seekTo(90000)
 * clamps to 60000 and, with one loop, completes playback.
 */
public class IjkMediaPlayer implements IMediaPlayer {
    private static final List<String> LIVE_VBRS = Arrays.asList("standard", "high", "ultra");
    private static final int VIDEO_WIDTH = 1280;
    private static final int VIDEO_HEIGHT = 720;
    private static final long VOD_DURATION = 60 * 1000;
    private static int sNextTexture = 1;

    private onGetVbrListListener mVbrListener;
    private OnErrorListener mErrorListener;
    private OnRequestUpdateTexture mTextureListener;
    private OnCompletionListener mCompletionListener;
    private onReportStatics mStaticsListener;
    private OnSeekCompleteListener mSeekListener;
    private onNotifyIsFreeStreamListener mFreeStreamListener;
    private OnBufferingUpdateListener mBufferingListener;
    private OnRawDecodeListener mRawListener;

    private final int mTexture;
    private boolean mStarted;
    private boolean mPlaying;
    private boolean mLive;
    private String mVbr = "";
    private int mWidth;
    private int mHeight;
    private long mPosition;
    private int mLoops = 1;
    private int mLoopsPlayed;
    private int mDecodeRawData;
    private boolean mDisplayPaused;
    private int mMuted;
    private float mLeftVolume = 1.0f;
    private float mRightVolume = 1.0f;
    private float mSpeed = 1.0f;

    public IjkMediaPlayer() {
        synchronized (IjkMediaPlayer.class) {
            mTexture = sNextTexture++;
        }
    }

    /**
     * These options are accepted and ignored in this stub.
     */
    public void setDevMode(boolean devMode) {}
    public void setMediaCodecEnabled(boolean enabled) {}
    public void setRenderSurfaceEnabled(boolean enabled) {}
    public void setAvFormatOption(String name, String value) {}

    public void setOnGetVbrListListener(onGetVbrListListener l) { mVbrListener = l; }
    public void setOnErrorListener(OnErrorListener l) { mErrorListener = l; }
    public void setOnReUpdateTextureListener(OnRequestUpdateTexture l) { mTextureListener = l; }
    public void setOnCompletionListener(OnCompletionListener l) { mCompletionListener = l; }
    public void setOnReportStatics(Context context, onReportStatics l) { mStaticsListener = l; }
    public void setOnSeekCompleteListener(OnSeekCompleteListener l) { mSeekListener = l; }
    public void setNotifyIsFreeStreamListener(onNotifyIsFreeStreamListener l) { mFreeStreamListener = l; }
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener l) { mBufferingListener = l; }
    public void setRawDecoderListener(OnRawDecodeListener l) { mRawListener = l; }

    public void setLoopLocalFileNumber(int loops) { mLoops = loops; }
    public void setDecodeRawData(int decode) { mDecodeRawData = decode; }
    /**
     * Volume, speed and mute are only stored here and nothing reads them, so unlike ijkplayer they
     * change no output.
     */
    public void setVolume(float left, float right) { mLeftVolume = left; mRightVolume = right; }
    public void setSpeed(float speed) { mSpeed = speed; }
    public void setMuted(int muted) { mMuted = muted; }

    /** Live stream of a CC room. */
    public int StartPlay(String url, String src, String urs, int uid, String deviceId, String vbr,
            String extraInfo, boolean freeFlow) {
        if (url == null || url.isEmpty())
            return -1;
        mLive = true;
        mVbr = LIVE_VBRS.contains(vbr) ? vbr : LIVE_VBRS.get(0);
        begin();
        if (mVbrListener != null)
            mVbrListener.setVbrList(LIVE_VBRS, mVbr);
        if (mStaticsListener != null)
            mStaticsListener.reportHttpStatics("{\"url\":\"" + url + "\",\"src\":\"" + src + "\",\"uid\":" + uid
                    + ",\"vbr\":\"" + mVbr + "\"}");
        if (mFreeStreamListener != null)
            mFreeStreamListener.notifyIsFreeStream(freeFlow ? 1 : 0);
        firstFrame();
        return 0;
    }

    /** Video on demand. */
    public int StartPlay(String uri) {
        if (uri == null || uri.isEmpty())
            return -1;
        mLive = false;
        begin();
        firstFrame();
        return 0;
    }

    private void begin() {
        mWidth = VIDEO_WIDTH;
        mHeight = VIDEO_HEIGHT;
        mPosition = 0;
        mLoopsPlayed = 0;
        mStarted = true;
        mPlaying = true;
    }

    private void firstFrame() {
        if (mBufferingListener != null)
            mBufferingListener.onBufferingUpdate(this, 100);
        newFrame();
    }

    private void newFrame() {
        if (mDisplayPaused)
            return;
        if (mDecodeRawData != 0) {
            if (mRawListener != null) {
                int chroma = (mWidth / 2) * (mHeight / 2);
                mRawListener.onRawImageAvailable(ByteBuffer.allocateDirect(mWidth * mHeight), mWidth,
                        ByteBuffer.allocateDirect(chroma), mWidth / 2, ByteBuffer.allocateDirect(chroma), mWidth / 2,
                        1, 1, 1, mWidth);
            }
        } else if (mTextureListener != null) {
            mTextureListener.onRequestUpdateTexture();
        }
    }

    private void checkStarted() {
        if (!mStarted)
            throw new IllegalStateException("player not started");
    }

    public boolean isPlaying() { return mPlaying; }

    public void pause() {
        checkStarted();
        mPlaying = false;
    }

    public void start() {
        checkStarted();
        mPlaying = true;
    }

    /**
     * The seek completes before seekTo returns, whereas ijkplayer reports onSeekComplete later
     * from its event loop.
     */
    public void seekTo(long msec) {
        checkStarted();
        mPosition = Math.max(0, Math.min(msec, getDuration()));
        if (mSeekListener != null)
            mSeekListener.onSeekComplete(this);
        if (!mLive && mPosition >= VOD_DURATION) {
            mLoopsPlayed++;
            if (mLoopsPlayed < mLoops) {
                mPosition = 0;
            } else {
                mPlaying = false;
                if (mCompletionListener != null)
                    mCompletionListener.onCompletion(this);
            }
        }
    }

    public void stop() {
        mPlaying = false;
        mStarted = false;
    }

    public void release() {
        stop();
    }

    public long getDuration() { return mStarted && !mLive ? VOD_DURATION : 0; }
    public long getCurrentPosition() { return mPosition; }
    public int getVideoWidth() { return mWidth; }
    public int getVideoHeight() { return mHeight; }
    public String getCurrentPlayVbr() { return mVbr; }
    public int getTextureName() { return mTexture; }

    public float[] getTransformMatrixFlipV() {
        return new float[]{1, 0, 0, 0, 0, -1, 0, 0, 0, 0, 1, 0, 0, 1, 0, 1};
    }

    public void updateTextureContent() {}

    public void pauseVideoDisplay() { mDisplayPaused = true; }

    public void resumeVideoDisplay() {
        mDisplayPaused = false;
        if (mPlaying)
            newFrame();
    }

    /** The CC app is not on this device: nothing to open. */
    public int OpenCCAppWithRoomId(Context context, int sid, int subsid) {
        return -1;
    }
}
