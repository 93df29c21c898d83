/*
 * Assigns mirror indexes to files from the config's per-domain mirror scores without changing
 * urls. For a whole group, each domain's unassigned files are shared out among its mirrors in
 * proportion to score, and patch files over the split limit are then split. A file appended later
 * simply takes the index that pickHighest returns for its domain.
 */
package com.dev.downloader.utils;

import com.dev.downloader.model.BaseModel;
import com.dev.downloader.model.ConfigModel;
import com.dev.downloader.model.DownFile;
import com.dev.downloader.task.GroupTask;
import com.dev.downloader.task.ItemTask;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**根据HostEntry.unitsMap中各域名的镜像配置，为DownFile动态赋值mirrorIndex，不修改URL。
 * distribute处理整个GroupTask；distribute4Append处理单个追加的ItemTask。
 * */
public class PlMirrorDistribution {
    /**
     * Only units with items and a positive validCnt take part; a missing config or host entry
     * leaves every index unset.
     */
    public static void distribute(GroupTask groupTask) {
        ConfigModel config = groupTask.base.config;
        if (config == null) {
            return;
        }
        ConfigModel.HostEntry hostEntry = config.hostEntry;
        if (hostEntry == null) {
            return;
        }

        List<ItemTask> itemTasks = groupTask.itemTasks;
        for (Map.Entry<String, ConfigModel.HostEntry.Unit> mirrorEntry : hostEntry.unitsMap.entrySet()) {
            final String domain = mirrorEntry.getKey();
            ConfigModel.HostEntry.Unit unit = mirrorEntry.getValue();
            if (unit.items != null) {
                if (unit.validCnt > 0) {
                    process(itemTasks, unit.items, domain);
                }
            }
        }

        if (groupTask.base.isPatchType()) {
            for (ItemTask itemTask : itemTasks) {
                long realTargetSize = itemTask.downFile.size();
                // Only files strictly larger than the split limit are split, after their mirror
                // index is set.
                if (realTargetSize > config.fileSplit.limit) {
                    itemTask.split(realTargetSize);
                }
            }
        }
    }

    /**
     * Works on list and patch jobs only; a file whose url contains none of the domains keeps its
     * index.
     */
    public static void distribute4Append(ItemTask itemTask) {
        BaseModel base = itemTask.downFile.base;

        ConfigModel config = base.config;
        if (config == null) {
            return;
        }

        ConfigModel.HostEntry.Item[] items = null;

        if (base.isListType() || base.isPatchType()) {
            if (config.hostEntry != null && config.hostEntry.unitsMap != null) {
                for (Map.Entry<String, ConfigModel.HostEntry.Unit> mirrorEntry : config.hostEntry.unitsMap.entrySet()) {
                    final String domain = mirrorEntry.getKey();
                    String targetUrl = itemTask.downFile.targeturl;
                    // The loop does not stop at a match, so the last matching domain in map order
                    // decides.
                    if (targetUrl.contains(domain)) {
                        items = mirrorEntry.getValue().items;
                    }
                }
            }
        }

        if (items != null) {
            itemTask.downFile.setMirrorIndex(ConfigModel.pickHighest(items));
        }
    }

    //根据unit.items的比例动态均匀划分mirrorIndex值
    private static void process(List<ItemTask> origins, ConfigModel.HostEntry.Item[] items, String domain) {
        if (items == null) {
            return;
        } else {
            if (0 == items.length) {
                return;
            }
        }

        LinkedList<DownFile> targets = new LinkedList<>();
        for (ItemTask item : origins) {
            if (item.downFile.targeturl.contains(domain)) {
                // Files that already have an index (0 or more) are skipped, so earlier assignments
                // survive a second run.
                if (item.downFile.getMirrorIndex() < 0) {     //未曾配置下标
                    targets.add(item.downFile);
                }
            }
        }
        if (targets.isEmpty()) {
            return;
        }

        int perTotal = 0;
        for (ConfigModel.HostEntry.Item item : items) {
            perTotal += item.score;
        }
        // A total score of zero or less assigns nothing.
        if (perTotal <= 0) {
            return;
        }
        int totalSize = targets.size();
        //每个items分摊的应该是几个资源
        int[] counters = new int[items.length];
        for (int i = 0; i != counters.length; i++) {
            // Quotas are rounded down: 10 files with scores 5, 3 and 2 give 5, 3 and 2, while
            // scores 1, 1 and 1 give 3 each.
            counters[i] = totalSize * items[i].score / perTotal;
        }

        //将文件从大到小进行排序
        Collections.sort(targets, new Comparator<DownFile>() {
            @Override
            public int compare(DownFile lhs, DownFile rhs) {
                return rhs.size() == lhs.size() ? 0 : rhs.size() > lhs.size() ? 1 : -1;
            }
        });
        //下标0的配额大于0时从0开始分配，否则从1开始
        int startIndex = 0 < counters[0] ? 0 : 1;
        //按配额分配除最后一个下标外的各个集群
        for (int i = startIndex; i < counters.length - 1; i++) {
            Iterator<DownFile> iterator = targets.iterator();
            while (0 < counters[i] && iterator.hasNext()) {
                DownFile each = iterator.next();
                each.setMirrorIndex((short) i);
                --counters[i];
                iterator.remove();
                //这个集群的配额满足了，继续分配下一个集群；
                if (counters[i] <= 0) {
                    break;
                }
            }
        }

        //剩余未分配的文件：只剩一个时用下标0，否则用最后一个下标
        final boolean is1Pl = 1 == targets.size();
        for (DownFile each : targets) {
            if (each.getMirrorIndex() < 0) { //未曾配置下标
                if (!is1Pl) {
                    each.setMirrorIndex((short) (counters.length - 1));
                } else {
                    each.setMirrorIndex((short) 0);
                }
            }
        }
        targets.clear();
    }
}
