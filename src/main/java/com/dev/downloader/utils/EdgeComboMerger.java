package com.dev.downloader.utils;

import com.dev.downloader.task.GroupTask;

/**
 * Server-side merge of small files into one request (EdgeComboItemTask), switched on by the config's
 * MultiRange. The edge's combined-range request form is not part of this client, so no files are merged.
 */
public class EdgeComboMerger {
    public static void process(GroupTask groupTask) {
        if (null == groupTask.base.config || null == groupTask.base.config.multiRange
                || !groupTask.base.config.multiRange.enable) {
            return;
        }
        LogUtil.w("EdgeComboMerger", "MultiRange is not served by this client, files are fetched one by one");
    }
}
