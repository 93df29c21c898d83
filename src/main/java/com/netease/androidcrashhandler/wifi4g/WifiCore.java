/*
 * Reports whether the device is online, on Wi-Fi or on mobile data by asking another module for
 * network details as JSON instead of querying Android directly. Each of the three checks sends the
 * same request with "methodId" and "from" keys through ModulesManager's extendFunc to
 * "crashhunter"/"deviceInfo", parses the reply, and reads "isConnected" and, for the Wi-Fi and
 * mobile checks, "getType". One lazily created instance is shared through getInstance. Any
 * exception from the call or from parsing is logged and the check returns false.
 */
package com.netease.androidcrashhandler.wifi4g;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;

import com.netease.androidcrashhandler.util.LogUtils;
import com.netease.ntunisdk.modules.api.ModulesManager;

import org.json.JSONObject;

public class WifiCore {

    private static final String TAG = "WifiCore";

    /**
     * Created on the first getInstance call and returned on every later call.
     */
    private static WifiCore sWifiCore = null;
    private Context mContext = null;

    /**
     * Private so that instances come only from getInstance.
     */
    private WifiCore() {

    }

    public static WifiCore getInstance() {
        if (sWifiCore == null) {
            sWifiCore = new WifiCore();
        }
        return sWifiCore;
    }

    public void init(Context context) {
        mContext = context;
    }

    @SuppressWarnings({ "unused", "deprecation" })
	public boolean isConnectedWifi(){
        boolean isWificonnected = false;

        // Stays -1 unless the reply carries both "isConnected" and "getType".
        int type = -1;
        try {
            JSONObject jsonOut = new JSONObject();
            jsonOut.put("methodId", "getNetworkInfoJson");
            jsonOut.put("from", "NetConnectivity");
            String networkInfoJson = ModulesManager.getInst().extendFunc("crashhunter", "deviceInfo", jsonOut.toString());

            LogUtils.i("trace", "CUtil [isConnectedWifi] networkInfoJson=" + networkInfoJson);

            JSONObject networkInfo = new JSONObject(networkInfoJson);
            // If either key is missing, the result stays false and nothing is logged. For example,
            // {"isConnected":true,"getType":1} matches ConnectivityManager.TYPE_WIFI (1) and
            // returns true.
            if (networkInfo.has("isConnected") && networkInfo.has("getType")) {
                boolean isConnected = networkInfo.optBoolean("isConnected");
                type = networkInfo.optInt("getType");

                if(isConnected && type == ConnectivityManager.TYPE_WIFI){
                    isWificonnected = true;
                }

                LogUtils.i("trace","WifiCore [isConnectedWifi] isConnected=" + isConnected + ", type=" + type);
            }
        } catch (Exception e) {
            // A malformed reply makes the JSONObject constructor throw, so it lands here and the
            // method returns false.
            e.printStackTrace();
            Log.i("trace", "CUtil [isConnectedWifi] Exception=" + e.toString());
        }

        return isWificonnected;
    }

    @SuppressWarnings({ "deprecation", "unused" })
	public boolean isConnectedMobile(){
        boolean isMobileConnected = false;

        int type = -1;
        try {
            JSONObject jsonOut = new JSONObject();
            jsonOut.put("methodId", "getNetworkInfoJson");
            jsonOut.put("from", "NetConnectivity");
            String networkInfoJson = ModulesManager.getInst().extendFunc("crashhunter", "deviceInfo", jsonOut.toString());

            LogUtils.i("trace", "CUtil [isConnectedMobile] networkInfoJson=" + networkInfoJson);

            JSONObject networkInfo = new JSONObject(networkInfoJson);
            // With {"isConnected":true,"getType":0}, the type matches
            // ConnectivityManager.TYPE_MOBILE (0) and the method returns true. The Wi-Fi check
            // gives false for the same reply.
            if (networkInfo.has("isConnected") && networkInfo.has("getType")) {
                boolean isConnected =  networkInfo.optBoolean("isConnected");
                type = networkInfo.optInt("getType");
                if(isConnected && type == ConnectivityManager.TYPE_MOBILE) {
                    isMobileConnected = true;
                }

                LogUtils.i("trace","WifiCore [isConnectedMobile] isConnected=" + isConnected + ", type=" + type);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("trace", "CUtil [isConnectedMobile] Exception=" + e.toString());
        }

        return isMobileConnected;
    }

    public boolean isConnectNet() {
        boolean isConnect = false;

        try {
            JSONObject jsonOut = new JSONObject();
            jsonOut.put("methodId", "getNetworkInfoJson");
            jsonOut.put("from", "NetConnectivity");
            String networkInfoJson = ModulesManager.getInst().extendFunc("crashhunter", "deviceInfo", jsonOut.toString());

            LogUtils.i("trace", "CUtil [isConnectNet] networkInfoJson=" + networkInfoJson);

            JSONObject networkInfo = new JSONObject(networkInfoJson);
            // Only "isConnected" is consulted, so a connected network of any type counts. A value
            // that can't be read as a boolean gives false.
            if (networkInfo.has("isConnected")) {
                boolean isConnected = networkInfo.optBoolean("isConnected");
                isConnect = isConnected;

                LogUtils.i("trace","WifiCore [isConnectNet] isConnected=" + isConnected);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("trace", "CUtil [isConnectNet] Exception=" + e.toString());
        }

        return isConnect;
    }
}
