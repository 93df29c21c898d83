/*
 * Drives the Client activity through Robolectric in four scenarios: lifecycle events passed on to
 * registered plugins, the engine's path, build and package helpers, startup with the new_so extra
 * plus restart cleanup, and HookClassLoaderHelper installing a downloaded library into the files
 * directory. EngineCalls is a static log of engine calls that the tests read by name, so it is
 * cleared before each test.
 */
package com.netease.lotr;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.WindowManager;

import org.robolectric.RuntimeEnvironment;

import com.netease.neox.PluginBase;

import engine.EngineCalls;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ClientTest {
    /**
     * Logs each plugin callback as a string, adding the request code or focus flag where one is
     * passed, so the final list checks both order and arguments.
     */
    static class Recorder extends PluginBase {
        final List<String> seen = new ArrayList<>();
        public String getName() { return "recorder"; }
        public void onStart(Activity a) { seen.add("start"); }
        public void onRestart(Activity a) { seen.add("restart"); }
        public void onResume(Activity a) { seen.add("resume"); }
        public void onPause(Activity a) { seen.add("pause"); }
        public void onStop(Activity a) { seen.add("stop"); }
        public void onDestroy(Activity a) { seen.add("destroy"); }
        public void onActivityResult(Activity a, int req, int res, Intent d) { seen.add("result " + req); }
        public void onNewIntent(Activity a, Intent i) { seen.add("intent"); }
        public void onBackPressed(Activity a) { seen.add("back"); }
        public void onRequestPermissionsResult(int req, String[] p, int[] g) { seen.add("permission " + req); }
        public void onConfigurationChanged(Activity a, Configuration c) { seen.add("config"); }
        public void onWindowFocusChanged(Activity a, boolean f) { seen.add("focus " + f); }
        public void onSaveInstanceState(Activity a, Bundle b) { seen.add("save"); }
    }

    @Before
    public void clear() { EngineCalls.clear(); }

    @Test
    public void startRunsLifecycleThroughPlugins() {
        // The activity is only created at this point, so the plugin registered below sees start
        // onward but not create.
        ActivityController<Client> ctl = Robolectric.buildActivity(Client.class).create();
        Client client = ctl.get();
        // Creation alone must already register the neoxview plugin and set the keep-screen-on
        // window flag.
        assertNotNull(client.getPlugin("neoxview"));
        assertTrue((client.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        Recorder rec = new Recorder();
        client.registerPlugin(rec);
        assertSame(rec, client.getPlugin("recorder"));
        ctl.start().resume();
        // Focus is delivered by a direct call, because the controller steps used here do not
        // include a focus change.
        client.onWindowFocusChanged(true);
        // Resume and focus together must reach the engine's resume exactly once.
        assertEquals(1, EngineCalls.named("NativeOnResume").size());
        client.onActivityResult(7, Activity.RESULT_OK, null);
        client.onNewIntent(new Intent());
        client.onRequestPermissionsResult(3, new String[0], new int[0]);
        client.onConfigurationChanged(new Configuration());
        // A restart runs onRestart and then onStart, which is why "restart" is followed by a
        // second "start" in the expected list.
        ctl.pause().saveInstanceState(new Bundle()).stop().restart();
        client.onBackPressed();
        ctl.destroy();
        assertEquals(List.of("start", "resume", "focus true", "result 7", "intent", "permission 3", "config",
                "pause", "save", "stop", "restart", "start", "back", "destroy"), rec.seen);
    }

    @Test
    public void engineUtilities() throws Exception {
        Client client = Robolectric.buildActivity(Client.class).setup().get();
        // The engine's data directory is the app's files directory plus "/neox", and its documents
        // directory lies under that.
        assertEquals(client.getFilesDir().getAbsolutePath() + "/neox", client.getDataDirectory());
        assertTrue(client.getDocumentsDirectory().endsWith("/neox/Documents"));
        assertTrue(client.getExternalDataDirectory().startsWith(client.getExternalFilesDir(null).getAbsolutePath()));
        File obb = client.getObbDir();
        // getObbDir can be null in this environment, so the expected value maps null to null
        // instead of failing.
        assertEquals(obb == null ? null : obb.getAbsolutePath(), client.getObbDirectory());
        assertEquals(android.os.Build.MODEL, client.getBuildInfo(Client.BUILDINFO_MODEL));
        org.robolectric.shadows.ShadowBuild.setRadioVersion("radio-1.2");
        // The radio entry reads the version set just above through ShadowBuild.
        assertEquals("radio-1.2", client.getBuildInfo(Client.BUILDINFO_RADIO));
        // A key with no matching entry yields "Unknown" rather than null or an exception.
        assertEquals("Unknown", client.getBuildInfo(16));
        // A missing asset folder gives null, not an empty list, and does not count as a directory.
        assertNull(client.listAssetPaths("no_such_folder"));
        assertFalse(client.isAssetPathDirectory("no_such_folder"));
        assertEquals("com.netease.lotr", client.getAppPackageName());
        assertEquals("1.0", client.getAppVersionName());
        assertEquals(1, client.getAppVersionCode());
        client.terminate();
        // The main looper is drained before checking, so the finish may be posted rather than
        // immediate.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertTrue(client.isFinishing());
    }

    @Test
    public void startWithPatchedEngine() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Client.class).putExtra("new_so", true);
        Client client = Robolectric.buildActivity(Client.class, intent).setup().get();
        SharedPreferences prefs = client.getSharedPreferences("neox_native_lib_loader", Context.MODE_PRIVATE);
        // After a successful start the loader's lastMsg progress marker is left empty.
        assertEquals("", prefs.getString("lastMsg", null));
        assertEquals(List.of("Dummy()", "Dummy()"), EngineCalls.named("Dummy"));
        assertNotNull(client.getPlugin("neoxview"));

        // The patched-engine path is created as a directory so that restart_and_cleanup has
        // something to delete.
        File patch = new File(client.getFilesDir(), HookClassLoaderHelper.m_patched_engine_so_path);
        patch.mkdirs();
        // Cleanup removes the patch, finishes this activity and starts a new Client.
        client.restart_and_cleanup();
        assertFalse(patch.exists());
        assertTrue(client.isFinishing());
        Intent next = org.robolectric.Shadows.shadowOf(client).getNextStartedActivity();
        assertEquals(Client.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void installDownloadedEngine() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // The downloaded copy sits in neox/neox_lib_new under the cache directory, which is the
        // root passed to installDownloadedSo.
        File root = new File(ctx.getCacheDir(), "neox");
        File src = new File(root, "neox_lib_new");
        src.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(src, "libclient.so"))) { out.write(new byte[]{1, 2, 3}); }
        // Installing moves the library into neox_lib_new under the files directory, keeps its 3
        // bytes and removes the source folder.
        new HookClassLoaderHelper().installDownloadedSo(ctx, root.getPath());
        File slot = new File(ctx.getFilesDir(), "neox_lib_new");
        assertEquals(3, new File(slot, "libclient.so").length());
        assertFalse(src.exists());
        SharedPreferences prefs = ctx.getSharedPreferences("neox_native_lib_loader", Context.MODE_PRIVATE);
        assertTrue(prefs.getString("msg", "").startsWith("neox_native_lib_loader_false"));

        // With lastMsg set to a stage marker from startup, a second install leaves the slot as an
        // empty directory and removes the libclient.so installed before.
        prefs.edit().putString("lastMsg", "before NativeActivity onCreate").commit();
        new HookClassLoaderHelper().installDownloadedSo(ctx, root.getPath());
        assertTrue(slot.isDirectory());
        assertEquals(0, slot.list().length);
    }
}
