/*
 * Uploads one stored log row and brings the local database in line with the outcome. call() tries
 * submit up to twice. On success it deletes the row by ID; on failure it rewrites the row's JSON
 * with status set to 0. It then wraps the outcome and the row in a ClientLogResult. A null row or
 * any exception gives null instead of a result.
 */
package com.netease.ntunisdk.modules.clientlog.core;

import com.netease.ntunisdk.modules.base.utils.LogModule;
import com.netease.ntunisdk.modules.clientlog.constant.ClientLogConstant;
import com.netease.ntunisdk.modules.clientlog.database.ClientLogTable;
import com.netease.ntunisdk.modules.clientlog.database.DatabaseManager;
import com.netease.ntunisdk.modules.clientlog.utils.HttpUtil;

import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * 单条日志数据提交
 */
public class ClientLogCallable implements Callable<ClientLogResult> {
    private final ClientLogTable clientLogTable;
    private final DatabaseManager databaseManager;

    public ClientLogCallable(ClientLogTable clientLogTable, DatabaseManager databaseManager) {
        this.clientLogTable = clientLogTable;
        this.databaseManager = databaseManager;
    }

    @Override
    public ClientLogResult call() {
        if (clientLogTable == null) {
            return null;
        }
        try {
            //提交尝试 2 次
            boolean submitResult = false;
            // The loop stops at the first success, so there are at most two POSTs. Since submit
            // catches its own exceptions and returns false, a thrown failure also leads to the
            // second try.
            for (int i = 0; i < 2; i++) {
                submitResult = submit(clientLogTable);
                if (submitResult) {
                    break;
                }
            }
            // 提交成功删除，提交失败更新提交状态
            if (submitResult) {
                databaseManager.delete("ID", new String[]{clientLogTable.getID() + ""});
                LogModule.d("ClientLogModule", "call submit success, delete : " + clientLogTable.getJsonString());
            } else {
                // The row's JSON is parsed again, status is set to 0, and it is written back under
                // the same ID. If the stored string is not valid JSON, this throws before the
                // update, and call returns null.
                JSONObject jsonObject = new JSONObject(clientLogTable.getJsonString());
                jsonObject.put("status", 0);
                databaseManager.update(jsonObject, "ID", new String[]{clientLogTable.getID() + ""});
                LogModule.d("ClientLogModule", "call submit failed, update : " + clientLogTable.getJsonString());
            }
            return new ClientLogResult(submitResult, clientLogTable);
        } catch (Exception e) {
            LogModule.d("ClientLogModule", "call clientLogCallable execute Exception: " + e);
            // Callers get null both here and for a null row, so the two cases look the same to
            // them.
            return null;
        }
    }

    /**
     * 单条日志数据提交
     */
    public boolean submit(ClientLogTable table) {
        try {

            // EB_TAG 为 1 时使用海外上报地址，否则使用国内上报地址
            String url;
            if (ClientLogConstant.EB_TAG == 1) {
                url = "https://log-upload-intl.example";
            } else {
                url = "https://log-upload.example";
            }

            // The boolean from HttpUtil is passed back directly as the submit outcome.
            return HttpUtil.submitPostData(url, table.getJsonString(), "UTF-8", false);

        } catch (Exception e) {
            LogModule.d("ClientLogModule", "submit Exception: " + e.getMessage());
            return false;
        }
    }
}
