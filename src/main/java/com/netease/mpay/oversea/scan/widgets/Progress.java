/*
 * A show and dismiss pair for an indicator of a request in progress.
 */
package com.netease.mpay.oversea.scan.widgets;

/**
 * 请求进行中的展示圈
 */
public interface Progress {
    void show();

    void dismiss();
}
