/*
 * Four thread levels; their ordinals follow declaration order, Low first.
 */
package com.dev.downloader.constant;

public enum ThreadMode {
    Low,
    Balance,
    Good,
    Performance
}
