/*
 * Builds the Client activity through its full start, prints its package name and version, then
 * asks it for five plug-ins by name and prints each one's class or "absent". It ends by printing
 * what the start left behind: the log lines under the "UniSDK SdkMgr" tag and every call the
 * EngineCalls record holds.
 */
package com.netease.lotr;

import com.netease.neox.IPlugin;

import engine.EngineCalls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The program's start: launches Client under Robolectric (the NeoX engine stand-in) and prints what starts.
// Run by name: mvn test -Dtest=StartClient
@RunWith(RobolectricTestRunner.class)
public class StartClient {
    @Test
    public void start() {
        // setup() drives the activity through create, start and resume, so the plug-ins exist by
        // the time getPlugin is asked below.
        Client client = Robolectric.buildActivity(Client.class).setup().get();
        System.out.println("== Client started: " + client.getAppPackageName() + " " + client.getAppVersionName());
        for (String name : new String[]{"neoxview", "envsdk", "cclive", "crashhunter", "ngpush"}) {
            // A name the client does not know yields null, which is printed as "absent" rather
            // than failing the run.
            IPlugin plugin = client.getPlugin(name);
            System.out.println("plug-in " + name + ": " + (plugin == null ? "absent" : plugin.getClass().getName()));
        }
        System.out.println("== UniSDK channels (main first) and their start:");
        // Only lines logged under this exact tag are listed, in the order they were logged.
        for (org.robolectric.shadows.ShadowLog.LogItem item : org.robolectric.shadows.ShadowLog.getLogsForTag("UniSDK SdkMgr")) {
            System.out.println("  " + item.msg);
        }
        System.out.println("== calls that reached the engine:");
        for (String call : EngineCalls.all()) System.out.println("  " + call);
    }
}
