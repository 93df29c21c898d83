/*
 * Entry point through which a host app starts QR scanning and later reports a payment result. The
 * constructor writes channel, app, device and language settings into the static fields of Consts,
 * so every instance shares them and the latest one wins. handlerQrCode checks its arguments,
 * registers the callback and options with ScannerCallbacksManager to get integer ids, and opens
 * the scanner with the request data as JSON. confirmPay reads the pending uuid and confirm URL
 * from Consts, posts the pay status through QrScanConfirmTask, and clears those fields on success.
 */
package com.netease.mpay.oversea.scan;

import android.app.Activity;
import android.text.TextUtils;

import com.netease.mpay.oversea.scan.server.ServerApiCallback;
import com.netease.mpay.oversea.scan.server.modules.ApiError;
import com.netease.mpay.oversea.scan.server.modules.response.StringResponse;
import com.netease.mpay.oversea.scan.tasks.QrScanConfirmTask;
import com.netease.mpay.oversea.scan.tasks.handlers.ScannerHandler;

import java.util.Map;

import org.json.JSONObject;

public class CodeScannerApi {

    /**
     * Held for the instance's lifetime; both public calls refuse to run when it is null or
     * finishing.
     */
    private Activity mActivity = null;

    /**
     * @param activity    必须为调用了CodeScannerApi接口的Activity
     * @param login_channel 记录登录渠道信息
     * @param app_channel   记录游戏包渠道
     * @param app_id        游戏ID
     * @param udid         设备的UDID
     * @param language     语言信息
     */
    public CodeScannerApi(Activity activity, String login_channel, String app_channel, String app_id, String udid, MpayConfig.GameLanguage language) {
        mActivity = activity;
        Consts.LOGIN_CHANNEL = login_channel;
        Consts.APP_CHANNEL = app_channel;
        Consts.APP_ID = app_id;
        Consts.UDID = udid;
        // A UDID is looked up from the device only when the caller passed none and the activity is
        // still usable.
        if (mActivity != null && !mActivity.isFinishing() && TextUtils.isEmpty(Consts.UDID)) {
            Consts.UDID = UDIDLib.getUDID(mActivity);
        }
        // A null language keeps whatever Consts.language already holds, EN by default.
        if(language != null){
            Consts.language = language;
        }
    }

    /**
     * Returns false and changes nothing when given null.
     */
    public boolean setLanguage(MpayConfig.GameLanguage language) {
        if(language!=null){
            Consts.language = language;
            return true;
        }
        return false;
    }


    /**
     * 处理用户扫描二维码的操作
     * @param qrCode        二维码包含的url信息
     * @param userId        SDK登录成功后调用getUserInfo获取的uid
     * @param sessionId     SDK登录成功后调用getAccessToken获取的sessionId
     * @param data          请求验证接口的参数信息
     * @param callback      扫描操作完成后的回调接口字段
     * @param scannerOptions  游戏方可提供扫码界面的UI样式选项参数
     * @throws Exception    调用接口的控制参数错误信息 Activity为Null的情况
     */
    public void handlerQrCode(String qrCode, String userId, String sessionId, Map<String, String> data, ScannerCallback callback, ScannerOptions scannerOptions) throws Exception {
        if (mActivity == null || mActivity.isFinishing()) {
            throw new Exception("Error!!! The activity is null or is finishing!");
        }

        if (callback == null) {
            throw new Exception("Error!!! The ScannerCallback is null!");
        }

        if (userId == null) {
            throw new Exception("Error!!! The uid is null");
        }

        if (sessionId == null) {
            throw new Exception("Error!!! The session is null");
        }

        // The callback is handed over as an integer id, which ScannerHandler.open receives instead
        // of the object.
        int callbackId = ScannerCallbacksManager.getInstance().enqueue(callback);

        // Writes into the caller's own map, replacing any existing user_id or session entries,
        // before the whole map is serialized.
        data.put("user_id", userId);
        data.put("session", sessionId);
        JSONObject jsonObject = new JSONObject(data);
        String dataJson = jsonObject.toString();

        ScannerHandler.open(mActivity, qrCode, callbackId, ScannerCallbacksManager.getInstance().enqueue(scannerOptions), dataJson);
    }

    /**
     * 处理用户扫描二维码的操作
     * @param qrCode        二维码包含的url信息
     * @param userId        SDK登录成功后调用getUserInfo获取的uid
     * @param sessionId     SDK登录成功后调用getAccessToken获取的sessionId
     * @param data          请求验证接口的参数信息
     * @param callback      扫描操作完成后的回调接口字段
     * @throws Exception    调用接口的控制参数错误信息 Activity为Null的情况
     */
    public void handlerQrCode(String qrCode, String userId, String sessionId, Map<String, String> data, ScannerCallback callback) throws Exception {
        // Passes null options, which are still enqueued and given an id.
        handlerQrCode(qrCode, userId, sessionId, data, callback, null);
    }

    /**
     * 扫码端的支付确认接口
     * @param paySuccess    用户在游戏内的支付状态
     * @param payData       支付校验接口的data信息
     * @param callback      支付确认接口执行后的回调处理接口
     * @throws Exception    参数控制相关的错误，Activity为Null的情况
     */
    public void confirmPay(PayStatus paySuccess, Map<String, String> payData, PayConfirmCallback callback) throws Exception {
        if (mActivity == null || mActivity.isFinishing()) {
            throw new Exception("Error!!! The activity is null or is finishing!");
        }

        if (callback == null) {
            throw new Exception("Error!!! The ScannerCallback is null!");
        }

        if (paySuccess == null) {
            throw new Exception("Error!!! The payStatus is null");
        }

        // Without a pending uuid and confirm URL there is nothing to confirm, so the callback
        // fails at once and no request is sent.
        if (TextUtils.isEmpty(Consts.QRCODE_UUID) || TextUtils.isEmpty(Consts.CONFIRM_PAY_URL)) {
            callback.onFailure();
            return;
        }

        // The status is the enum ordinal as text, so the first PayStatus constant is sent as "0"
        // and the second as "1".
        payData.put("status", String.valueOf(paySuccess.ordinal()));
        JSONObject jsonObject = new JSONObject(payData);
        String confirmDataJson = jsonObject.toString();
        new QrScanConfirmTask(mActivity, Consts.QRCODE_UUID, Consts.CONFIRM_PAY_URL, confirmDataJson, new ServerApiCallback<StringResponse>() {

            @Override
            public void onSuccess(StringResponse result) {
                // Clearing both fields means a second confirmPay for the same scan fails early at
                // the check above.
                Consts.QRCODE_UUID = null;
                Consts.CONFIRM_PAY_URL = null;
                callback.onSuccess();
            }

            @Override
            public void onFailure(int code, ApiError error) {
                if (ErrCode.isNeedRetry(code)) {
                    Consts.QRCODE_UUID = null;
                    Consts.CONFIRM_PAY_URL = null;
                    callback.onSuccess();
                } else {
                    callback.onFailure();
                }
            }
        }).execute();
    }
}
