/*
 * Merges neighbouring small files of a patch job into multi-range requests. It keeps only
 * candidate files, groups them by target url and sorts each group by start offset. It then marks
 * them Parent, Child or None, gives each parent its children and an inclusive byte range, and puts
 * a ClientMergeItemTask in place of each parent in the job's list. Marks and ranges are written
 * onto the ItemTasks, which the second pass reads.
 */
package com.dev.downloader.utils;

import com.dev.downloader.constant.MultiRangeState;
import com.dev.downloader.model.BaseModel;
import com.dev.downloader.model.ConfigModel;
import com.dev.downloader.task.ClientMergeItemTask;
import com.dev.downloader.task.GroupTask;
import com.dev.downloader.task.ItemTask;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**在客户端将同一目标地址内相邻的小文件合并为一个多范围请求（父任务 + 子任务），
 * 并将父任务替换为ClientMergeItemTask。
 */
public class MultiRangeClientMerger {
    /**
     * The limit starts at mergemax but is lowered below a positive split limit, so no merged file
     * is also split: mergemax 1048576 with limit 524288 gives 524287.
     */
    private static long getSizeLimit(GroupTask groupTask) {
        long sizeLimit = groupTask.base.mergemax;
        ConfigModel config = groupTask.base.config;
        if (config != null) {
            ConfigModel.FileSplit fileSplitConfig = config.fileSplit;
            if (fileSplitConfig != null) {
                if (0 < fileSplitConfig.limit && sizeLimit >= fileSplitConfig.limit) {
                    LogUtil.w("MultiRangeClientMerger", "mergemax(" + sizeLimit + ") should not larger than file split limit threshold");
                    sizeLimit = fileSplitConfig.limit - 1;
                }
            }
        }

        return sizeLimit;
    }

    /**
     * The largest gap in bytes allowed between the end of one file and the start of the next in
     * one merge.
     */
    private static int getDistance(GroupTask groupTask) {
        return groupTask.base.mergespace;
    }

    public static void process(GroupTask groupTask) {
        BaseModel base = groupTask.base;
        // Only patch jobs that are not in ram mode and have mergemode on are merged.
        if (base.isPatchType() && !base.rammode && base.mergemode) {
        } else {
            return;
        }

        //***开始合并HTTP连接，合并过程只与选择出的合并的各个ItemTask有关***
        List<ItemTask> itemTasks = groupTask.itemTasks;
        final long sizeLimit = getSizeLimit(groupTask);
        final int distance = getDistance(groupTask);
        List<ItemTask> myItemTasks = new LinkedList<>();
        // A candidate is a first/last-type file that is renewed or has no fetched bytes, is
        // smaller than the limit, is not finished, and has no sub-tasks yet.
        for (ItemTask itemTask : itemTasks) {
            if (itemTask.downFile.isFirstLastType()) {
                if (itemTask.downFile.isRenew() || itemTask.downFile.fmFileLength() <= 0) {    //断点续传只选这部分文件进行合并
                    //***合并是有大小限制的，超过限制的不要选择
                    if (itemTask.downFile.size() < sizeLimit) {
                        if (!itemTask.downFile.dlFinished()) {
                            if (itemTask.tasks == null) {
                                myItemTasks.add(itemTask);
                            }
                        }
                    }
                }
            }
        }
        //查找完毕
        Map<String, List<ItemTask>> serverFiles = new HashMap<>();  //同server内的多文件数据
        //首先将每个文件按目标URL分类处理
        //KEY = 各个目标URL
        //VALUE = 属于该URL的文件片段组
        for (ItemTask itemTask : myItemTasks) {
            // Only files on the same target url can share a request.
            String targeturl = itemTask.downFile.targeturl;
            List<ItemTask> requests = serverFiles.get(targeturl);
            if (requests == null) {
                requests = new LinkedList<>();
                serverFiles.put(targeturl, requests);
            }
            requests.add(itemTask);
        }
        //按文件起始位置从小到大排序
        Comparator<ItemTask> rangeComparator = new Comparator<ItemTask>() {
            @Override
            public int compare(ItemTask lhs, ItemTask rhs) {
                // Ascending by start offset, so neighbours in the list are neighbours in the
                // remote file.
                return lhs.downFile.first == rhs.downFile.first ? 0 : lhs.downFile.first > rhs.downFile.first ? 1 : -1;
            }
        };
        //只有多于1个文件的才进行排序
        for (List<ItemTask> requests : serverFiles.values()) {
            if (1 < requests.size()) {
                Collections.sort(requests, rangeComparator);
            }
        }
        //多文件循环计算生成N大份的逻辑梳理
        for (List<ItemTask> requests : serverFiles.values()) {
            //只有同服务器内超过1个文件的才有必要进行大批量文件组切割
            if (1 < requests.size()) {
                long serverCapacity = 0;
                long lastEnd = serverCapacity;
                ItemTask prevItemTask = null;
                //对各个同服务器内的多个资源文件进行切分为多个大组
                for (ItemTask itemTask : requests) {
                    long downFileSize = itemTask.downFile.size();
                    boolean isParent;
                    // A new group starts at the first file (capacity 0), when the file exceeds the
                    // capacity left, when the gap is over distance, or when it starts before the
                    // previous end. With limit 100 and distance 10, files 0-40, 45-75 and 80-120
                    // give Parent, Child, then Parent, because 40 bytes exceed the 30 left.
                    if (0 >= serverCapacity || downFileSize > serverCapacity || itemTask.downFile.first - lastEnd > distance || itemTask.downFile.first < lastEnd) {
                        if (prevItemTask != null) {
                            // A parent directly followed by a new group has no child and is left
                            // unmerged.
                            if (MultiRangeState.Parent == prevItemTask.multiRangeState) {            //没有子任务的父任务不做合并
                                prevItemTask.multiRangeState = MultiRangeState.None;
                            }
                        }
                        isParent = true;
                        //重置逻辑
                        serverCapacity = sizeLimit;
                    } else {
                        isParent = false;
                    }
                    itemTask.multiRangeState = isParent ? MultiRangeState.Parent : MultiRangeState.Child;          //***ITEM级别对父子进行标记***
                    serverCapacity -= downFileSize;
                    lastEnd = itemTask.downFile.last;
                    //更新ITEM
                    prevItemTask = itemTask;
                }
                //处理最后一个大组
                if (MultiRangeState.Parent == prevItemTask.multiRangeState) {
                    // The final group's parent is demoted in the same way; prevItemTask is set
                    // here because the list holds more than one file.
                    prevItemTask.multiRangeState = MultiRangeState.None;
                }

                //为每个父任务收集子任务，并记录合并后的请求范围
                List<ItemTask> children = new LinkedList<>();
                ItemTask parentItemTask = null;
                ItemTask lastChildItemTask = null;
                // The second pass collects each parent's children; None items are skipped.
                for (ItemTask itemTask : requests) {
                    if (MultiRangeState.Parent == itemTask.multiRangeState) {
                        if (parentItemTask != null && children.size() > 0) {
                            parentItemTask.multiChildTasks = children.toArray(new ItemTask[0]);
                            // last is exclusive, so a parent at 0 with a last child ending at 75
                            // gives the range "0-74".
                            parentItemTask.multiRange = parentItemTask.downFile.first + "-" + (lastChildItemTask.downFile.last - 1);
                        }
                        // Guards the first pass's rule that every remaining parent has at least
                        // one child; a break in that rule throws.
                        if (lastChildItemTask != null && children.isEmpty()) {
                            throw new IllegalStateException("children is empty");
                        }
                        children.clear();
                        children = new LinkedList<>();
                        parentItemTask = itemTask;
                        continue;
                    }
                    if (MultiRangeState.Child == itemTask.multiRangeState) {
                        children.add(itemTask);
                        lastChildItemTask = itemTask;
                    }
                }
                // Flushes the group still open when the list ends.
                if (parentItemTask != null && children.size() > 0) {
                    parentItemTask.multiChildTasks = children.toArray(new ItemTask[0]);
                    parentItemTask.multiRange = parentItemTask.downFile.first + "-" + (lastChildItemTask.downFile.last - 1);
                }
            }
        }
        //将父任务替换为客户端合并任务
        ListIterator<ItemTask> iterator = itemTasks.listIterator();
        // ListIterator.set swaps each parent in place, keeping the list order; children stay in
        // the list as they were.
        while (iterator.hasNext()) {
            ItemTask itemTask = iterator.next();
            if (MultiRangeState.Parent == itemTask.multiRangeState) {
                iterator.set(new ClientMergeItemTask(itemTask));
            }
        }
    }
}
