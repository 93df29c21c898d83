/*
 * Checks that the WifiCore singleton reports Wi-Fi, mobile and overall connectivity to match
 * whatever the Robolectric connectivity shadow returns as the active network. Each case swaps the
 * active network on the shadow, then reads all three probes together.
 */
package com.netease.androidcrashhandler.wifi4g;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.netease.lotr.Client;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class WifiCoreTest {
    /**
     * Builds a NetworkInfo that is available and in the CONNECTED state for the given network
     * type, with subtype 0, so only the type differs between cases.
     */
    private static NetworkInfo connected(int type) {
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
    }

    @Test
    public void probeAnswersWhatAndroidReports() {
        Client client = Robolectric.buildActivity(Client.class).setup().get();
        // The shadow lets the test choose the active network that the activity's
        // ConnectivityManager reports.
        ShadowConnectivityManager cm = shadowOf((ConnectivityManager) client.getSystemService(Context.CONNECTIVITY_SERVICE));
        // getInstance takes no context, so these asserts hold only if the probes reach the same
        // ConnectivityManager whose shadow is set here.
        WifiCore core = WifiCore.getInstance();

        cm.setActiveNetworkInfo(connected(ConnectivityManager.TYPE_WIFI));
        // The three booleans are joined in the order Wi-Fi, mobile, any, so one assert message
        // shows the whole state at once.
        assertEquals("wifi on", "true false true", core.isConnectedWifi() + " " + core.isConnectedMobile() + " " + core.isConnectNet());
        cm.setActiveNetworkInfo(connected(ConnectivityManager.TYPE_MOBILE));
        assertEquals("mobile only", "false true true", core.isConnectedWifi() + " " + core.isConnectedMobile() + " " + core.isConnectNet());
        // A null active network stands for no connection, and all three probes must answer false
        // rather than fail.
        cm.setActiveNetworkInfo(null);
        assertEquals("none", "false false false", core.isConnectedWifi() + " " + core.isConnectedMobile() + " " + core.isConnectNet());
    }
}
