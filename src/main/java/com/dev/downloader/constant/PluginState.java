/*
 * Readiness flag with two values and no behavior of its own.
 */
package com.dev.downloader.constant;

public enum PluginState {
    NotReady,
    Ready
}
