// Stand-in for CC's ijkplayer (tv.danmaku.ijk.media.player), outside code that no registry serves:
// the player interface with the listeners CCPlayer implements.
package tv.danmaku.ijk.media.player;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Only listener callbacks are declared here, so player methods can be called only on
 * IjkMediaPlayer itself.
 */
public interface IMediaPlayer {
    interface onGetVbrListListener {
        void setVbrList(List<String> vbrList, String curVbr);
    }

    interface OnErrorListener {
        boolean onError(IMediaPlayer mp, int what, int extra);
    }

    interface OnRequestUpdateTexture {
        void onRequestUpdateTexture();
    }

    interface OnCompletionListener {
        void onCompletion(IMediaPlayer mp);
    }

    interface onReportStatics {
        void reportHttpStatics(String stat);
    }

    interface OnSeekCompleteListener {
        void onSeekComplete(IMediaPlayer mp);
    }

    interface onNotifyIsFreeStreamListener {
        void notifyIsFreeStream(int isFreeStream);
    }

    interface OnRawDecodeListener {
        void onRawImageAvailable(ByteBuffer frame0, int lineSize0, ByteBuffer frame1, int lineSize1,
                ByteBuffer frame2, int lineSize2, int pixelStride0, int pixelStride1, int pixelStride2, int width);
    }

    interface OnBufferingUpdateListener {
        void onBufferingUpdate(IMediaPlayer mp, int percent);
    }
}
