/*
 * Checks two Transcode paths on a fake video: writing a JPEG snapshot sized to the video's frame,
 * and transcodeFile's return code and callbacks for a good input and a missing one. The video's
 * metadata and frame come from shadow registrations keyed by path. EngineCalls is a shared log of
 * engine calls, used to count how often transcode_native ran.
 */
package com.netease.cc.transcode;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import engine.EngineCalls;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** The engine's calls into CC's Transcode: a video's snapshot, and a transcode through the native stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TranscodeTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void snapshotAndTranscode() throws Exception {
        // EngineCalls is static, so it is cleared first and the count at the end covers only this
        // test.
        EngineCalls.clear();
        File video = tmp.newFile("clip.mp4");
        // The four bytes just make the file exist; width, height, duration and the frame come from
        // the shadow registrations below, not from the file's contents.
        Files.write(video.toPath(), new byte[] {1, 2, 3, 4});
        String path = video.getAbsolutePath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "96");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "64");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        // The frame is registered at 1,000,000 microseconds, which is 1 s, half of the 2000 ms
        // duration; the 96x64 checks below are against this bitmap.
        ShadowMediaMetadataRetriever.addFrame(path, 1000000, Bitmap.createBitmap(96, 64, Bitmap.Config.ARGB_8888));
        Transcode transcode = new Transcode();
        File jpeg = new File(tmp.getRoot(), "snap.jpg");
        // A non-null result is expected, and the JPEG must be written at the given path so ImageIO
        // can read it back.
        assertNotNull(transcode.createVideoSnapShot(path, jpeg.getAbsolutePath()));
        java.awt.image.BufferedImage image = javax.imageio.ImageIO.read(jpeg); // a JPEG of the video's frame
        assertEquals(96, image.getWidth());
        assertEquals(64, image.getHeight());

        List<String> heard = new ArrayList<>();
        // The listener records each callback in order, so the final list checks both which
        // callback ran and when.
        Transcode.TranscodeCallBack listener = new Transcode.TranscodeCallBack() {
            public void onSuccess() { heard.add("success"); }
            public void onFailure() { heard.add("failure"); }
        };
        File out = new File(tmp.getRoot(), "out.mp4");
        // 0 means success here, and the output file must exist afterwards.
        assertEquals(0, transcode.transcodeFile(path, out.getAbsolutePath(), 640, 360, 800000, 25, true, 2, 80, listener));
        assertTrue(out.exists());
        // The same output path is reused; a missing source must give a nonzero result and call
        // onFailure.
        assertNotEquals(0, transcode.transcodeFile(path + ".missing", out.getAbsolutePath(), 640, 360, 800000, 25, true, 2, 80, listener));
        assertEquals(List.of("success", "failure"), heard);
        // Two calls mean both the good and the missing input reached transcode_native, so the
        // missing file is not rejected before that call.
        assertEquals(2, EngineCalls.named("transcode_native").size());
    }
}
