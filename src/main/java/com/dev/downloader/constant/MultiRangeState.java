/*
 * A task's role in a multi-range split; IoFactory merges a Parent's children.
 */
package com.dev.downloader.constant;

public enum MultiRangeState {
    None,
    Parent,
    Child
}
