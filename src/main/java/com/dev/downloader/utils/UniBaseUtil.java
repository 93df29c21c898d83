/*
 * Fetches device and environment values through the modules manager's extendFunc, each request
 * being a JSON string that names a methodId, and copies them, with Build and SdkMgr values, into a
 * ReportInfo. getNetworkInfoJson supplies ConnectivityUtil's JSON-based checks. setOnStart fills
 * fields in groups, each in its own try, so a failure in one group does not stop the later guarded
 * groups.
 */
package com.dev.downloader.utils;

import android.os.Build;
import android.text.TextUtils;

import com.dev.downloader.constant.Version;
import com.dev.downloader.model.ReportInfo;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.modules.api.ModulesManager;

//依赖unisdk base的工具方法
public class UniBaseUtil {
    private static final String TAG = UniBaseUtil.class.getSimpleName();

    public static String getTransId() {
        return ModulesManager.getInst().extendFunc("orbit3.6.0", "deviceInfo", "{\"methodId\":\"getTransId\"}");
    }

    public static String getNetworkInfoJson() {
        return ModulesManager.getInst().extendFunc("orbit3.6.0", "deviceInfo", "{\"methodId\":\"getNetworkInfoJson\"}");
    }

    public static String getNetworkType() {
        return ModulesManager.getInst().extendFunc("orbit3.6.0", "deviceInfo", "{\"methodId\":\"getNetworkType\"}");
    }

    /**
     * Returns at once on a null report, leaving nothing filled.
     */
    public static void setOnStart(ReportInfo reportInfo) {
        if (reportInfo == null) {
            return;
        }

        reportInfo.os_name = "android";
        reportInfo.mobile_type = Build.MODEL;
        reportInfo.os_ver = Build.VERSION.RELEASE;

        // If getTransId throws, udid and network_isp are skipped along with it.
        try {
            reportInfo.transid = getTransId();
            reportInfo.udid = ModulesManager.getInst().extendFunc("orbit3.6.0", "deviceInfo", "{\"methodId\":\"getUDID\"}");
            reportInfo.network_isp = "LawNotPermitted";
        } catch (Exception ignored) {
        }
        // These three calls sit outside any try, so a throw here leaves the version, channel and
        // app fields unset.
        reportInfo.network = UniBaseUtil.getNetworkType();
        reportInfo.timezone = ModulesManager.getInst().extendFunc("orbit3.6.0", "deviceInfo", "{\"methodId\":\"getTimeZone\"}");
        reportInfo.areazone = ModulesManager.getInst().extendFunc("orbit3.6.0", "deviceInfo", "{\"methodId\":\"getAreaZone\"}");

        reportInfo.udt_ver = Version.value;
        // Throwable is caught so that missing SDK classes only log a warning.
        try {
            reportInfo.unisdk_ver = SdkMgr.getBaseVersion();
            reportInfo.app_channel = SdkMgr.getInst().getAppChannel();
        } catch (Throwable t) {
            LogUtil.w(TAG, "" + t);
        }

        try {
            reportInfo.bundleid = ContextRef.getInstance(null).get().getPackageName();
            // getExternalFilesDir can return null, making getPath throw; bundleid is then already
            // set, but is_mumu is skipped.
            reportInfo.appExtPath = ContextRef.getInstance(null).get().getExternalFilesDir(null).getPath();
            reportInfo.is_mumu = TextUtils.equals(Build.ID, "V417IR");
        } catch (Throwable t) {
            LogUtil.w(TAG, "" + t);
        }
    }

    public static boolean isUniSdkDebugOn() {
        boolean bIsDebugOn;
        try {
            // Reading the field under a Throwable catch turns an absent class into false rather
            // than a crash.
            bIsDebugOn = UniSdkUtils.isDebug;
        } catch (Throwable t) {
            bIsDebugOn = false;
            LogUtil.w(TAG, "" + t);
        }

        return bIsDebugOn;
    }
}
