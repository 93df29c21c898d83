/*
 * Counts the HTTP status codes and result codes of download tasks and keeps up to ten sample
 * descriptions per code, then writes both into a report JSON object. append records each task's
 * HTTP code, counting each split part when there are parts, and its finish code. appendResult
 * splits keys at 100 into the httpcode and retcode groups. The copy constructor lets a report add
 * its current tasks without changing the cumulative original.
 */
package com.dev.downloader.model;

import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.task.ItemTask;
import com.dev.downloader.task.SplitItemTask;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 本次任务RT返回 和 HTTP返回记录
 */
public class RtHttpCodeRecordInfo {
    private final static int FILES_MAX_CNT = 10;
    /**
     * Code to count. Result codes below 100 and HTTP codes from 100 up share one map.
     */
    public final HashMap<Integer, Integer> cntMap = new HashMap<>();
    public final HashMap<Integer, List<String>> filesMap = new HashMap<>();

    public RtHttpCodeRecordInfo() {

    }

    public RtHttpCodeRecordInfo(RtHttpCodeRecordInfo origin) {
        this();
        cntMap.putAll(origin.cntMap);
        // 复制列表，避免追加记录时修改原对象
        for (Map.Entry<Integer, List<String>> entry : origin.filesMap.entrySet()) {
            filesMap.put(entry.getKey(), new LinkedList<>(entry.getValue()));
        }
    }

    /**
     * 追加每个文件下载情况记录
     *
     * @param itemTask 文件下载任务
     */
    public void append(final ItemTask itemTask) {
        // With split parts, each part's code is counted, but only one sample is stored, under the
        // item's own code.
        short key = itemTask.httpCode;
        if (key != ItemTask.INVALID_HTTP_CODE) {
            // 有分片任务并且任务数量大于0
            if (null != itemTask.tasks && itemTask.tasks.length > 0) {
                final SplitItemTask[] tasks = itemTask.tasks;
                for (SplitItemTask task : tasks) {
                    final short httpCode = task.httpCode;
                    appendCnt(httpCode);
                }
            } else {
                appendCnt(key);
            }
            appendFileRecord(key, getHttpCodeContent(itemTask));
        }

        key = itemTask.finishState.code;
        // Cancel is counted as 12, and Ready as Success.
        if (ErrorState.Cancel == itemTask.finishState) {
            key = 12;
        }
        // Ready 状态按成功上报
        if (ErrorState.Ready.code == key) {
            key = ErrorState.Success.code;
        }
        // 只有被触动关闭的任务结束状态(没有下载过的文件不用统计)
        if (-100 != itemTask.state && -1 != itemTask.state) {
            appendCnt(key);
            appendFileRecord(key, getRtCodeContent(itemTask));
        }
    }

    private void appendCnt(short key) {
        final Integer value = cntMap.get((int) key);
        // rt
        if (null == value) {
            cntMap.put((int) key, 1);
        } else {
            cntMap.put((int) key, value + 1);
        }
    }


    /**
     * 上报缓存信息
     *
     * @param object 缓存的jsonObject
     */
    public void appendResult(final JSONObject object) {
        try {
            final JSONObject retcode_num = new JSONObject();
            final JSONObject httpcode_num = new JSONObject();


            for (Map.Entry<Integer, Integer> next : cntMap.entrySet()) {
                final int key = next.getKey();
                final int value = next.getValue();
                if (key >= 100) {
                    httpcode_num.putOpt(key + "", value);
                } else {
                    retcode_num.putOpt(key + "", value);
                }
            }

            object.putOpt("retcode_num", retcode_num);
            object.putOpt("httpcode_num", httpcode_num);

            for (Map.Entry<Integer, List<String>> next : filesMap.entrySet()) {
                final JSONArray jsonArray = new JSONArray();
                final int key = next.getKey();
                final List<String> value = next.getValue();
                for (String s : value) {
                    jsonArray.put(s);
                }

                // Counts are written for every code, but samples only for HTTP codes of 300 or
                // more and result codes other than 0.
                if (key >= 100) {
                    if (key >= 300) {
                        object.putOpt("httpcode_" + key + "_files", jsonArray);
                    }
                } else {
                    if (key != 0) {
                        object.putOpt("retcode_" + key + "_files", jsonArray);
                    }
                }
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Builds "[url#first#last#size#hash#localHash#length" followed directly by the task's exMsg
     * and "]". first is shown only when it is 0 or more, and last only when it is positive and
     * greater than first. The download hash pairs with the temp length (the cached value if
     * positive); otherwise the original hash is used. A still-negative length falls back to
     * fmFileLength when a hash exists, and a negative length is left empty.
     */
    private String getRtCodeContent(final ItemTask itemTask) {
        final DownFile file = itemTask.downFile;

        final StringBuilder sb = new StringBuilder();
        sb.append("[").append(file.targeturl).append("#");
        {
            final long first = file.first;
            if (first >= 0) {
                sb.append(first);
            }
        }
        sb.append("#");
        {
            final long last = file.last;
            if (last > 0 && last > file.first) {
                sb.append(last);
            }
        }
        sb.append("#").append(file.size()).append("#").append(file.hash).append("#");
        {
            String hash = file.cachedLocalDlHash;
            long fileLength = -1;
            if (null == hash) {
                hash = file.cachedLocalOgHash;
            } else {
                if (file.cachedTmpLength > 0) {
                    fileLength = file.cachedTmpLength;
                } else {
                    fileLength = file.tmpFileLength();
                }
            }
            if (null != hash) {
                if (fileLength < 0) {
                    fileLength = file.fmFileLength();
                }
                sb.append(hash);
            }
            sb.append("#").append(fileLength >= 0 ? fileLength : "");
        }
        sb.append(itemTask.exMsg.toString()).append("]");

        return sb.toString();
    }

    /**
     * 获取一个item  http code 上报内容
     *
     * @param itemTask 文件下载任务
     * @return 被格式化的文件记录内容
     */
    private String getHttpCodeContent(final ItemTask itemTask) {
        // A range "[0-99]" becomes "0#99", which gives "[url#ip#0#99]"; "[]" gives "[url#ip##]".
        final DownFile file = itemTask.downFile;
        final StringBuilder sb = new StringBuilder();

        final String rt_pick_ip = itemTask.pickIp;
        sb.append("[").append(file.targeturl).append("#").append(rt_pick_ip).append("#");
        {
            final String range = itemTask.range;
            if ("[]".equals(range)) {
                sb.append("#");
            } else {
                sb.append(range.substring(1, range.length() - 1).replace("-", "#"));
            }
        }
        sb.append("]");
        return sb.toString();
    }

    private void appendFileRecord(int key, String content) {
        List<String> value = filesMap.get(key);
        if (null == value) {
            value = new LinkedList<>();
            filesMap.put(key, value);
        }
        // 记录的信息最多只保留指定条数
        if (value.size() < FILES_MAX_CNT) {
            value.add(content);
        }
    }

    /**
     * 本次任务RT返回 和 HTTP返回记录 clear方法
     */
    public void clear() {
        // Empties both maps. Copies made earlier keep their own lists, so they are not affected.
        cntMap.clear();
        filesMap.clear();
    }
}
