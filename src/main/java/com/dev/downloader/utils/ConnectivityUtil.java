/*
 * Answers connectivity questions for the downloader: whether a network is usable, whether the
 * active link is unmetered, and whether an HTTP proxy or a tun0/ppp0 interface is present. init
 * must run first to store the ConnectivityManager in a static field and register a callback; until
 * then the manager-based check reports available and the wifi checks report false. The public
 * checks pick a path from the model: oversea models consult only the manager, others read a JSON
 * status from UniBaseUtil first and fall back to the manager. The callback forwards network events
 * to a retry helper and the worker's message queue.
 */
package com.dev.downloader.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.text.TextUtils;

import com.dev.downloader.model.BaseModel;
import com.dev.downloader.thread.Worker;

import java.net.NetworkInterface;
import java.util.Enumeration;

import org.json.JSONObject;

public class ConnectivityUtil {

    private static final String TAG = ConnectivityUtil.class.getSimpleName();
    /**
     * Set once by init and shared by every check; null means init has not run, which the checks
     * below handle differently.
     */
    private static ConnectivityManager manager = null;

    /**
     * 注册网络监听，在网络可用或链路属性变化时做相应处理。
     * */
    public static void init(Context context) {
        // This guard makes init idempotent: later calls, even with another Context, keep the first
        // manager and register no second callback.
        if (manager == null) {
            manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Callback registration needs API 21; on older devices the manager is still stored,
            // but no network events arrive.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    manager.registerNetworkCallback(new NetworkRequest.Builder().build(), new ConnectivityManager.NetworkCallback() {
                        @Override
                        public void onAvailable(Network network) {
                            super.onAvailable(network);
                            LogUtil.i(TAG, "network onAvailable: " + network + ", " + manager.isActiveNetworkMetered());
                            // Each onAvailable hands the manager to the retry helper, which
                            // schedules a delayed network check.
                            NetworkTimeoutRetryUtil.getInstance().delayNetworkCheck(manager);
                        }

                        @Override
                        public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
                            super.onLinkPropertiesChanged(network, linkProperties);
                            LogUtil.i(TAG, "network onLinkPropertiesChanged: " + network);
                            // A link change is only signalled as message -206 to the worker; no
                            // network details are passed along.
                            Worker.getClientInstance().sendEmptyMessage(-206);
                        }
                    });
                } catch (Throwable t) {
                    // The failure is logged, not thrown, so init returns with the manager set but
                    // without event callbacks.
                    LogUtil.e(TAG, "registerNetworkCallback: " + t.getMessage());
                    LogUtil.e(TAG, "This is an uncommon but fatal error which means the orbit sdk is not working properly, especially when network status changed.");
                }
            }
        }
    }

    /**
     * 判断网络是否有效可用。根据当前模型是否是海外模型，采用不同的方式获取这个判断。
     * */
    public static boolean isNetworkAvailable(BaseModel model) {
        // A null model takes the JSON-based path.
        if (model != null && model.isOversea()) {
            return isNetworkAvailable();
        } else {
            return isNetworkAvailableFrequently();
        }
    }

    /**
     * 通过manager.getActiveNetworkInfo()判断网络是否可用；manager未初始化时视为可用。
     * */
    private static boolean isNetworkAvailable() {
        // Starting at true means an uninitialized manager reports the network as available.
        boolean isAvailable = true;
        if (manager != null) {
            NetworkInfo info = manager.getActiveNetworkInfo();
            if (info == null || !info.isAvailable()) {
                isAvailable = false;
            }
        }

        return isAvailable;
    }

    private static boolean isNetworkAvailableFrequently() {
        boolean isAvailable;
        try {
            // If the call returns null, trim throws a NullPointerException, and the catch below
            // falls back to the manager check.
            String json = UniBaseUtil.getNetworkInfoJson().trim();
            isAvailable = true;
            // An empty string leaves the result true without asking the manager, even when there
            // is no active network.
            if (!TextUtils.isEmpty(json)) {
                JSONObject jsonObject = new JSONObject(json);
                // Only an explicit "isConnected": false decides offline. A missing key or true
                // defers to the manager, so {"isConnected":true} still yields false when
                // getActiveNetworkInfo returns null.
                if (jsonObject.has("isConnected") && !jsonObject.optBoolean("isConnected")) {
                    isAvailable = false;
                } else {
                    isAvailable = isNetworkAvailable();
                }
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "isNetworkAvailableFrequently: " + e);
            // Malformed JSON or a failing module call falls back to the manager check.
            isAvailable = isNetworkAvailable();
        }

        return isAvailable;
    }

    /**
     * 判断是否是wifi，必须做一个非空判定。
     * */
    public static boolean isWifiAvailable(BaseModel model) {
        if (model != null && model.isOversea()) {
            return isWifiAvailable();
        } else {
            return isWifiAvailableFrequently();
        }
    }

    /**
     * Treats an available but unmetered active network as wifi; a null manager gives false even
     * though isNetworkAvailable returned true.
     */
    private static boolean isWifiAvailable() {
        boolean isAvailable = true;
        if (!isNetworkAvailable()) {
            isAvailable = false;
        } else {
            if (null == manager) {
                isAvailable = false;
            } else {
                isAvailable = !manager.isActiveNetworkMetered();
            }
        }

        return isAvailable;
    }

    /**
     * Same rule as isWifiAvailable, but availability comes from the JSON-first check.
     */
    private static boolean isWifiAvailableFrequently() {
        boolean isAvailable = true;
        if (!isNetworkAvailableFrequently()) {
            isAvailable = false;
        } else {
            if (null == manager) {
                isAvailable = false;
            } else {
                isAvailable = !manager.isActiveNetworkMetered();
            }
        }

        return isAvailable;
    }

    public static boolean isWifiProxy() {
        String proxyAddress = System.getProperty("http.proxyHost");
        String portStr = System.getProperty("http.proxyPort");
        // A missing port becomes -1, so a proxy counts only when both host and port are set; a
        // non-numeric port makes parseInt throw to the caller.
        int proxyPort = Integer.parseInt((portStr != null ? portStr : "-1"));

        boolean isProxyWifi = !TextUtils.isEmpty(proxyAddress) && proxyPort != -1;

        if (isProxyWifi) {
            LogUtil.i(TAG, "current device is in proxy.");
        }

        return isProxyWifi;
    }

    public static boolean isVPN() {
        boolean isVPN = false;
        try {
            Enumeration<NetworkInterface> niList = NetworkInterface.getNetworkInterfaces();
            while(niList.hasMoreElements()) {
                NetworkInterface ni = niList.nextElement();
                // Names must match exactly; the loop stops at the first match, and any exception
                // leaves the result false.
                if(ni.getName().equals("tun0") || ni.getName().equals("ppp0")){
                    LogUtil.i(TAG, "current device is in VPN.");
                    isVPN = true;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isVPN;
    }
}
