/*
 * Single-method callback for reacting to multi-window changes through handleMultiWindow.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.callback;

public interface MultiWindowListener {
    void handleMultiWindow();
}
