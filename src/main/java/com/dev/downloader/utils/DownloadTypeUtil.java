package com.dev.downloader.utils;

import android.net.Uri;
import android.text.TextUtils;

import com.dev.downloader.constant.DownloadType;
import com.dev.downloader.model.BaseModel;
import com.dev.downloader.model.DownFile;

import java.util.Locale;

/**
 * What a job or file does, by its type.
 */
public class DownloadTypeUtil {

    /** The type a file's url names: a patch by its extension (gdl/gph/gsf), a list on an update host. */
    public static String parseType(String url) {
        Uri uri = Uri.parse(url);
        String path = null == uri.getPath() ? "" : uri.getPath().toLowerCase(Locale.US);
        for (DownloadType type : new DownloadType[]{DownloadType.Gdl, DownloadType.Gph, DownloadType.Gsf}) {
            if (path.endsWith("." + type.value)) {
                return type.value;
            }
        }
        String host = uri.getHost();
        if (null != host && host.contains(".update.")) {
            return DownloadType.Update.value;
        }
        return DownloadType.Other.value;
    }

    public static boolean isValidBaseType(String type) {
        return DownloadType.Patch.value.equalsIgnoreCase(type)
                || DownloadType.List.value.equalsIgnoreCase(type)
                || DownloadType.Other.value.equalsIgnoreCase(type);
    }

    /** list and patch jobs use the project's config (mirrors, split, report). */
    public static boolean shouldDoConfig(BaseModel base) {
        return !base.isOtherType() && !TextUtils.isEmpty(base.projectid);
    }

    /** patch files of unknown size ask it first: the split needs it. */
    public static boolean shouldDoHead(DownFile file) {
        return file.isPatchType() && !file.base.rammode;
    }

    public static boolean hasRetryMode(DownFile file) {
        return null != file.base.config && (file.isListType() || file.isPatchType());
    }

    /** a partly written tmp file is continued with a Range request. */
    public static boolean shouldContinueFromBreakPoint(DownFile file) {
        return !file.isRenew() && !file.base.rammode && file.dlParted();
    }

    public static boolean shouldFirstLast(DownFile file) {
        return file.isFirstLastType();
    }

    public static boolean shouldUseHostConfig(DownFile file) {
        return null != file.base.config && !file.base.notusecdn && (file.isListType() || file.isPatchType());
    }
}
