/*
 * Reports the free bytes on the volume holding the job's root path, or on the app's external files
 * folder when no root path is given.
 */
package com.dev.downloader.utils;

import android.content.Context;
import android.os.StatFs;
import android.text.TextUtils;

import com.dev.downloader.model.BaseModel;

import java.io.File;

/**
 * Free bytes of the job's target volume, less the [available_space_left] the job keeps free.
 */
public class StorageUtil {
    public static long getAvailableInternalMemorySize(BaseModel base) {
        try {
            File dir;
            if (!TextUtils.isEmpty(base.rootpath)) {
                dir = new File(base.rootpath);
            } else {
                Context context = ContextRef.getInstance(null).get();
                dir = context.getExternalFilesDir(null);
            }
            // StatFs needs an existing path, so the nearest existing parent is used: a missing
            // /x/y/z is measured at /x/y.
            while (null != dir && !dir.exists()) {
                dir = dir.getParentFile();
            }
            long available = new StatFs(dir.getPath()).getAvailableBytes();
            // A negative reserve counts as 0, and the result is negative when free space is below
            // the reserve.
            return available - Math.max(0, base.availableSpaceLeft);
        } catch (Throwable t) {
            LogUtil.w("StorageUtil", "" + t);
            return Long.MAX_VALUE;
        }
    }
}
