/*
 * Holds localized prompt texts in public static fields that other code reads after this class
 * fills them. init fills the camera-failure and save-image texts once. getPermissionText must run
 * before each permission prompt, since it rewrites msg, settingTip, sure, cancel and refuseTip for
 * that request. Every lookup falls back to bundled string resources and prefers the language info
 * from WebviewParams when present. getPermissionText adds two more override layers from explicit
 * tips in the params.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.util;

import android.content.Context;
import android.text.TextUtils;

import com.netease.ntunisdk.modules.ngwebviewgeneral.R;
import com.netease.ntunisdk.modules.ngwebviewgeneral.WebviewParams;
import com.netease.ntunisdk.modules.ngwebviewgeneral.log.NgWebviewLog;

public class LauangeUtil {

    /**
     * Permission prompt body, set per request by getPermissionText.
     */
    public static String msg = "";
    public static String settingTip = "";
    public static String refuseTip = "";
    public static String sure = "";
    public static String cancel = "";
    public static String cameraTip = "";
    /**
     * Kept as a string rather than a boolean; nothing in this class reads or changes it.
     */
    public static String enablePermissionTip = "false";
    public static String saveImageSuccessTip = "";
    public static String saveImageFailTip = "";
    public static String saveImageTittle = "";
    public static String saveImageSure = "";
    public static String saveImageCancel = "";

    private static final String TAG = "UniSDK LauangeUtil";

    /**
     * Call order has no effect here, because each call writes its own separate fields.
     */
    public static void init(Context context, WebviewParams params) {
        getOpenCameraFailTipText(context, params);
        getSaveImageSuccessText(context, params);
        getSaveImageFailText(context, params);
        getSaveImageDialogText(context, params);
    }

    /**
     * Builds the texts in three layers, with later layers winning: resources, then language info,
     * then explicit tips. For example, a camera request with language info present and a non-empty
     * permission tip ends with msg equal to that tip, settingTip and refuseTip from the info, and
     * sure and cancel from the info's alert labels.
     */
    public static void getPermissionText(Context context, int requestPermission, WebviewParams params) {
        // 329: 存储权限, 327: 相机权限
        switch (requestPermission) {
            case 329:
                msg = context.getResources().getString(R.string.ng_wv_storage_description);
                settingTip = context.getResources().getString(R.string.ng_wv_open_storage_tips);
                break;
            case 327:
                msg = context.getResources().getString(R.string.ng_wv_need_camera_permission);
                settingTip = context.getResources().getString(R.string.ng_wv_camera_permission_tip);
                break;
            default:
                msg = "";
                settingTip = "";
        }
        NgWebviewLog.d(TAG, "getPermissionReason--local msg: " + msg);
        NgWebviewLog.d(TAG, "getPermissionSettingTip--local msg: " + settingTip);

        // Button labels are reset from resources on every call, so values from the language info
        // do not linger on a call where the info is absent.
        sure = context.getResources().getString(R.string.ng_wv_continue);
        cancel = context.getResources().getString(R.string.ng_wv_cancel);

        // When the info is present, its values replace the resource ones even if they are null or
        // empty, since nothing here checks them.
        if (params.getGmbridgeLauangeInfo() != null) {
            switch (requestPermission) {
                case 329:
                    msg = params.getGmbridgeLauangeInfo().mNeedStoragePermission;
                    settingTip = params.getGmbridgeLauangeInfo().mSetStoragePermissionInAppTip;
                    refuseTip = params.getGmbridgeLauangeInfo().mStoragePermissionInAppTip;
                    break;
                case 327:
                    msg = params.getGmbridgeLauangeInfo().mNeedCameraPermission;
                    settingTip = params.getGmbridgeLauangeInfo().mSetCameraPermissionInAppTip;
                    refuseTip = params.getGmbridgeLauangeInfo().mCameraPermissionInAppTip;
                    break;
                // Only msg is cleared here; settingTip already holds the empty value set by the
                // first switch.
                default:
                    msg = "";
            }
            NgWebviewLog.d(TAG, "getPermissionReason--file msg: " + msg);
            NgWebviewLog.d(TAG, "getPermissionSettingTip--file msg: " + settingTip);
            NgWebviewLog.d(TAG, "getPermissionRefuseTip--file msg: " + refuseTip);
            sure = params.getGmbridgeLauangeInfo().mFloatAlertOk;
            cancel = params.getGmbridgeLauangeInfo().mFloatAlertCancel;
        }
        // The explicit tip replaces only the body, and only for the two known request codes, so
        // any other code leaves msg empty.
        if (!TextUtils.isEmpty(params.getPermissionTips()) && (requestPermission == 329 || requestPermission == 327)) {
            msg = params.getPermissionTips();
        }
        // This refusal override applies to every request code. Without it or the language info,
        // refuseTip keeps the value from an earlier call.
        if (!TextUtils.isEmpty(params.getPermissionTipsOfRefuse())) {
            refuseTip = params.getPermissionTipsOfRefuse();
        }
    }
    /**
     * Uses the same fallback rule as the getters below: the language info is used whole when
     * present, and resources otherwise.
     */
    public static void getOpenCameraFailTipText(Context context, WebviewParams params) {
        if (params.getGmbridgeLauangeInfo() != null) {
            cameraTip = params.getGmbridgeLauangeInfo().mOpenCameraFailTip;
        } else {
            cameraTip = context.getResources().getString(R.string.ng_wv_open_camera_fail_tip);
        }
    }
    public static void getSaveImageSuccessText(Context context, WebviewParams params) {
        if (params.getGmbridgeLauangeInfo() != null) {
            saveImageSuccessTip = params.getGmbridgeLauangeInfo().mSaveImageSuccessTip;
        } else {
            saveImageSuccessTip = context.getResources().getString(R.string.uni_wv_save_image_success_tip);
        }
    }
    public static void getSaveImageFailText(Context context, WebviewParams params) {
        if (params.getGmbridgeLauangeInfo() != null) {
            saveImageFailTip = params.getGmbridgeLauangeInfo().mSaveImageFailTip;
        } else {
            saveImageFailTip = context.getResources().getString(R.string.uni_wv_save_image_fail_tip);
        }
    }
    public static void getSaveImageDialogText(Context context, WebviewParams params) {
        if (params.getGmbridgeLauangeInfo() != null) {
            saveImageTittle = params.getGmbridgeLauangeInfo().mSaveImageTittle;
            saveImageSure = params.getGmbridgeLauangeInfo().mSaveImageOk;
            saveImageCancel = params.getGmbridgeLauangeInfo().mSaveImageCancel;
        } else {
            saveImageTittle = context.getResources().getString(R.string.uni_wv_save_image_tittle);
            saveImageSure = context.getResources().getString(R.string.uni_wv_save_image_sure);
            saveImageCancel = context.getResources().getString(R.string.uni_wv_save_image_cancel);
        }
    }
}
