/*
 * Checks the extra channels that the UniSDK manager holds beside its main one, reached by name
 * through the base class's channel map after Client is set up: one logs in with fixed values and
 * answers extend calls, the other prepares a download folder and lists its files in a dialog. It
 * also checks the launch-time interval properties across a background round trip and a second
 * launch. Each test sets up Client before it calls channel().
 */
package com.netease.ntunisdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.netease.lotr.Client;
import com.netease.ntunisdk.base.GamerInterface;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.ShareInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SdkExtendTest {
    /**
     * Looks the channel up by name in the manager's channel map.
     */
    private static SdkBase channel(String name) {
        return ((SdkBase) SdkMgr.getInst()).getSdkInstMap().get(name);
    }

    @Test
    public void extendChannel() throws Exception {
        Robolectric.buildActivity(Client.class).setup();
        GamerInterface sdk = SdkMgr.getInst();
        List<Integer> logins = new ArrayList<>();
        List<String> calls = new ArrayList<>();
        sdk.setLoginListener(logins::add);
        sdk.setExtendFuncListener(calls::add);
        SdkBase extend = channel("extend");

        // login answers the listener with 0 and sets fixed uid and session strings.
        extend.login();
        assertEquals(List.of(0), logins);
        assertEquals("SdkExtendUid", extend.getLoginUid());
        assertEquals("SdkExtendSession", extend.getLoginSession());

        // Only the call naming the extend channel is answered; the one for another channel
        // produces no listener call, so there is one answer with respCode 10001.
        sdk.ntExtendFunc("{\"channel\":\"extend\",\"methodId\":\"anyExtendMethod\"}");
        sdk.ntExtendFunc("{\"channel\":\"someOther\",\"methodId\":\"anyExtendMethod\"}");
        assertEquals(1, calls.size());
        JSONObject answer = new JSONObject(calls.get(0));
        assertEquals("anyExtendMethod", answer.getString("methodId"));
        assertEquals(10001, answer.getInt("respCode"));

        // Share channel 308 maps to the name extend, while 100 gives the empty string.
        ShareInfo share = new ShareInfo();
        share.setShareChannel(308);
        assertEquals("extend", ((SdkExtend) extend).specialShareChannel(share));
        share.setShareChannel(100);
        assertEquals("", ((SdkExtend) extend).specialShareChannel(share));
    }

    @Test
    public void startupTimes() {
        ActivityController<Client> ctl = Robolectric.buildActivity(Client.class).setup();
        // Both launch intervals are positive after the first setup.
        int first = SdkMgr.getInst().getPropInt("APP_TIME_INTERVAL_FIRST_LAUNCH_MS", 0);
        assertTrue(first > 0);
        assertTrue(SdkMgr.getInst().getPropInt("APP_TIME_INTERVAL_CURRENT_LAUNCH_MS", 0) > 0);

        // Zeroing the property first means a positive value afterwards must have been written by
        // the background-to-foreground path.
        SdkMgr.getInst().setPropInt("APP_TIME_INTERVAL_BG_TO_FG_MS", 0);
        ctl.pause().stop().restart().start().resume();
        assertTrue(SdkMgr.getInst().getPropInt("APP_TIME_INTERVAL_BG_TO_FG_MS", 0) > 0);

        // the second launch of the app
        ctl.pause().stop().destroy();
        // On the second launch the first-launch interval must keep its first value, while the
        // current one is recorded again.
        ExtendStartupRecord.onAttachBaseContext(RuntimeEnvironment.getApplication());
        Robolectric.buildActivity(Client.class).setup();
        assertEquals(first, SdkMgr.getInst().getPropInt("APP_TIME_INTERVAL_FIRST_LAUNCH_MS", 0));
        assertTrue(SdkMgr.getInst().getPropInt("APP_TIME_INTERVAL_CURRENT_LAUNCH_MS", 0) > 0);
    }

    @Test
    public void downloadChannel() throws Exception {
        Client client = Robolectric.buildActivity(Client.class).setup().get();
        File dir = new File(client.getExternalFilesDir(null), "downfile");
        // The download folder already exists after setup; File.delete succeeds only on an empty
        // directory, and init must then create it again.
        assertTrue(dir.delete());
        List<Integer> inits = new ArrayList<>();
        channel("download").init(inits::add);
        assertEquals(List.of(0), inits);
        assertTrue(dir.isDirectory());

        assertTrue(new File(dir, "res.zip").createNewFile());
        // testOrbitV3 lists the folder's files in a dialog, and the created res.zip is the first
        // item.
        SdkMgr.getInst().ntExtendFunc("{\"methodId\":\"testOrbitV3\"}");
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shown.isShowing());
        assertEquals("res.zip", shown.getListView().getAdapter().getItem(0));
    }
}
