/*
 * Immutable pair returned by ClientLogCallable.call(), holding whether the upload succeeded and
 * the submitted row, which by then has already been deleted or updated.
 */
package com.netease.ntunisdk.modules.clientlog.core;

import com.netease.ntunisdk.modules.clientlog.database.ClientLogTable;

public class ClientLogResult {
    private final boolean submitResult;
    private final ClientLogTable clientLogTable;

    public ClientLogResult(boolean submitResult, ClientLogTable clientLogTable) {
        this.submitResult = submitResult;
        this.clientLogTable = clientLogTable;
    }

    public boolean isSubmitResult() {
        return submitResult;
    }

    public ClientLogTable getClientLogTable() {
        return clientLogTable;
    }
}
