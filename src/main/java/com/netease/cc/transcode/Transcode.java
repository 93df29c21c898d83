/*
 * Wraps a native video transcoder and a thumbnail helper. createVideoSnapShot grabs a frame from a
 * video, writes it as a JPEG and returns the bitmap, or null on any failure. transcodeFile runs
 * the native transcode on the calling thread, then reports the outcome to the listener before
 * returning the native result code.
 */
package com.netease.cc.transcode;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

public class Transcode {

	public interface TranscodeCallBack {
		public void onSuccess();

		public void onFailure();
	}

	public Bitmap createVideoSnapShot(String videoPath, String imageDstPath) {
		FileOutputStream jpegStream = null;
		Bitmap bitmap = null;
		try {
			// A null thumbnail makes compress throw, and the catch then turns this into a null
			// result.
			bitmap = ThumbnailUtils.createVideoThumbnail(videoPath,
					MediaStore.Images.Thumbnails.MINI_KIND);
			File file = new File(imageDstPath);
			jpegStream = new FileOutputStream(file);
			// A failed encode also yields null, even though the output file has already been
			// created.
			if (!bitmap.compress(CompressFormat.JPEG, 100, jpegStream))
				bitmap = null;
			jpegStream.flush();
		} catch(Exception e) {
			Log.d("write jpeg error", e.toString());
			bitmap = null;
		} finally {
			try {
				if(jpegStream != null){
					jpegStream.close();
				}
			} catch (Exception e) {
				Log.d("close jpeg stream error", e.toString());
			}
		}
		return bitmap;
	}

	/*
	 * srcPath 源路径
	 * 
	 * dstPath 目标路径
	 * 
	 * dstWidth 目标宽
	 * 
	 * dstHeight 目标高
	 * 
	 * videoBitRate 目标视频码率
	 * 
	 * videoFramesPerSecond 目标视频帧率
	 * 
	 * keepSrcAudio 是否保持源文件的音频
	 * 
	 * threadCount 线程数
	 * 
	 * jpegQuality 画质
	 */
	public int transcodeFile(String srcPath, String dstPath, int dstWidth,
			int dstHeight, int videoBitRate, int videoFramesPerSecond, boolean keepSrcAudio,
			int threadCount, int jpegQuality, TranscodeCallBack listener) {
	
		int ret = transcode_native(srcPath, dstPath, dstWidth, dstHeight,
				videoBitRate, videoFramesPerSecond, keepSrcAudio, threadCount, jpegQuality);

		// Zero is success and any other code counts as failure; listener must be non-null.
		if (ret == 0) {
			listener.onSuccess();
		} else {
			listener.onFailure();
		}
		
		return ret;
	}

	static {
		// If either library fails to load, the class cannot initialize and throws
		// UnsatisfiedLinkError.
		System.loadLibrary("svffmpeg");
		System.loadLibrary("transcode");
	}

	public native int transcode_native(String srcPath, String dstPath,
			int dstWidth, int dstHeight, int videoBitRate, int videoFramesPerSecond, boolean keepSrcAudio, int threadCount,
			int jpegQuality);
}
