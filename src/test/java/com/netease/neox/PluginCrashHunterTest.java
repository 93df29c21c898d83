/*
 * Starts Client and checks its crashhunter plug-in: the setup it reads at start, the parameter
 * commands the game sends, and what it does around a crash. A Java crash on another thread reaches
 * the engine as NativeOnJavaCrash, and the next start reports NativeOnPrePost with the upload
 * directory, copying the game's log.txt unless that log was already posted. The post methods write
 * their data as files into the upload directory, with the suffix chosen by the method.
 */
package com.netease.neox;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;

import com.netease.androidcrashhandler.NTCrashHunterKit;
import com.netease.lotr.Client;

import engine.EngineCalls;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PluginCrashHunterTest {
    @Before
    public void clear() { EngineCalls.clear(); }

    /**
     * Each call builds a new Client, so a second call acts as the next start of the game.
     */
    private static PluginCrashHunter start() {
        return (PluginCrashHunter) Robolectric.buildActivity(Client.class).setup().get().getPlugin("crashhunter");
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void startConfiguresHunting() {
        PluginCrashHunter hunter = start();
        assertEquals("lotr", hunter.getProject());
        assertEquals("lotr_android", hunter.getKey());
        assertEquals("https://crashhunter.example/upload", hunter.getUploadUrl());
        assertEquals("1.0", hunter.getEngineVersion());
        // Before the game sends a version, res_version holds "NULL".
        assertEquals("NULL", hunter.getParam("res_version"));
        assertEquals("libclient.so", NTCrashHunterKit.sharedKit().getSoParam("callback_so_path"));
        assertEquals("NativeOnNativeCrash", NTCrashHunterKit.sharedKit().getSoParam("callback_method_name"));
    }

    @Test
    public void startsWithoutLibraryMetaData() {
        // The metadata is removed from every activity in the package before the start; the test
        // only needs the plug-in to come up.
        android.app.Application app = RuntimeEnvironment.getApplication();
        for (ActivityInfo ai : shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).activities)
            ai.metaData = null; // the so-name resource is empty and no activity names its library
        assertNotNull(start());
    }

    @Test
    public void javaCrashThenPrePostAtNextStart() throws Exception {
        Client client = Robolectric.buildActivity(Client.class).setup().get();
        assertFalse(((PluginCrashHunter) client.getPlugin("crashhunter")).isLastTimeCrash());
        // The game's own log, which the next start copies for upload.
        File log = new File(client.getExternalDataDirectory(), "log.txt");
        log.getParentFile().mkdirs();
        Files.write(log.toPath(), "last run".getBytes(StandardCharsets.UTF_8));
        // The uncaught exception on a separate thread is caught by the crash handler, which tells
        // the engine at once; the pre-post report waits for the next start.
        Thread t = new Thread(() -> { throw new IllegalStateException("boom"); });
        t.start();
        t.join();
        assertEquals(List.of("NativeOnJavaCrash()"), EngineCalls.named("NativeOnJavaCrash"));
        assertTrue(EngineCalls.named("NativeOnPrePost").isEmpty());

        // The next start finds the last crash: NativeOnPrePost gets the upload directory and true,
        // log.txt becomes prelog.txt.other, and one java_crash_ record holds the message "boom".
        PluginCrashHunter hunter = start();
        String dir = NTCrashHunterKit.sharedKit().getUploadFileDir();
        assertEquals(List.of("NativeOnPrePost(" + dir + ", true)"), EngineCalls.named("NativeOnPrePost"));
        assertTrue(hunter.isLastTimeCrash());
        assertEquals("last run", read(new File(dir, "prelog.txt.other")));
        File[] records = new File(dir).listFiles((d, name) -> name.startsWith("java_crash_"));
        assertEquals(1, records.length);
        assertTrue(read(records[0]).contains("boom"));

        // the game's own log was posted already: no copy
        new File(dir, "prelog.txt.other").delete();
        // Posting log.txt here marks the game's log as already sent.
        hunter.postOtherError("log.txt", "posted log");
        t = new Thread(() -> { throw new IllegalStateException("again"); });
        t.start();
        t.join();
        start();
        assertEquals(2, EngineCalls.named("NativeOnPrePost").size());
        // The start still reports NativeOnPrePost, now twice in all, but makes no copy of the log.
        assertFalse(new File(dir, "prelog.txt.other").exists());
    }

    @Test
    public void engineCommands() {
        PluginCrashHunter hunter = start();
        hunter.setGameVersion("1.2.3");
        assertEquals("1.2.3", hunter.getParam("res_version"));
        // A null game version is stored as "unknown".
        hunter.setGameVersion(null);
        assertEquals("unknown", hunter.getParam("res_version"));
        hunter.setParam("channel", "google");
        assertEquals("google", hunter.getParam("channel"));
        // A key never set reads as null.
        assertNull(hunter.getParam("no_such_key"));
        hunter.postUserInfo("u1", null, "frodo", "s7");
        assertEquals("u1", hunter.getParam("uid"));
        // The null urs is stored as "NULL", not left unset.
        assertEquals("NULL", hunter.getParam("urs"));
        assertEquals("frodo", hunter.getParam("username"));
        assertEquals("s7", hunter.getParam("server_name"));
        hunter.setBranch("release");
        assertEquals("release", hunter.getParam("branch"));
        assertTrue(hunter.safelyBindCondition("scene", "shire"));
        // Unbinding a pair that was never bound returns false; the bound pair then unbinds with
        // true.
        assertFalse(hunter.safelyUnbindCondition("scene", "mordor"));
        assertTrue(hunter.safelyUnbindCondition("scene", "shire"));
        assertFalse(hunter.isLastTimeCrash());
    }

    @Test
    public void postReports() throws Exception {
        Client client = Robolectric.buildActivity(Client.class).setup().get();
        PluginCrashHunter hunter = (PluginCrashHunter) client.getPlugin("crashhunter");
        File dir = new File(NTCrashHunterKit.sharedKit().getUploadFileDir());
        hunter.postOtherError("net", "timeout");
        hunter.postScriptError("main", "Traceback");
        // Other errors are written as name + ".other" and script errors as name + ".script", each
        // holding the text passed in.
        assertEquals("timeout", read(new File(dir, "net.other")));
        assertEquals("Traceback", read(new File(dir, "main.script")));

        File a = new File(client.getCacheDir(), "dump.zip");
        File b = new File(client.getCacheDir(), "extra.txt");
        Files.write(a.toPath(), new byte[]{1, 2});
        Files.write(b.toPath(), "x".getBytes(StandardCharsets.UTF_8));
        // Each file is copied into the upload directory under its own name with its contents
        // unchanged.
        hunter.postFiles(new String[]{a.getPath(), b.getPath()}, "DUMP");
        assertEquals(2, new File(dir, "dump.zip").length());
        assertEquals("x", read(new File(dir, "extra.txt")));

        hunter.postData("frame", new byte[]{7, 8, 9}, "DATA");
        // Raw data is written as name + ".data" with the exact bytes.
        assertArrayEquals(new byte[]{7, 8, 9}, Files.readAllBytes(new File(dir, "frame.data").toPath()));
    }
}
