// Stand-in for CC's native transcoder (libsvffmpeg and libtranscode), which is not rebuilt: the call is
// printed and recorded in EngineCalls, and the source is copied unchanged to the destination (0), or
// non-zero when the source cannot be read.
package engine;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.netease.cc.transcode.Transcode", isInAndroidSdk = false)
public class ShadowTranscode {
    @Implementation
    public int transcode_native(String srcPath, String dstPath, int dstWidth, int dstHeight, int videoBitRate,
            int videoFramesPerSecond, boolean keepSrcAudio, int threadCount, int jpegQuality) {
        EngineCalls.record("transcode_native", srcPath, dstPath, dstWidth, dstHeight, videoBitRate, videoFramesPerSecond,
                keepSrcAudio, threadCount, jpegQuality);
        try {
            Files.copy(new File(srcPath).toPath(), new File(dstPath).toPath(), StandardCopyOption.REPLACE_EXISTING);
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }
}
