/*
 * Checks that the keep-alive starts DaemonService once the app's activities are stopped and stops
 * it when one starts again. The keep-alive is switched on either through DownloadManager's
 * backgroundalive option or by an activity that calls DaemonUtil.init. DaemonUtil keeps its state
 * in static fields, so reset puts them back by reflection after every test.
 */
package com.netease.ntunisdk.kas;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;

import com.dev.downloader.DownloadManager;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The downloader's [backgroundalive] option: the keep-alive service runs while no activity is started. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.netease.ntunisdk.kas") // own sandbox: DownloadManager.init holds this test's app
public class DaemonUtilTest {
    // an activity that starts the keep-alive itself, as it is created
    public static class KeepAliveActivity extends Activity {
        @Override protected void onCreate(Bundle saved) { super.onCreate(saved); DaemonUtil.init(this); }
    }

    @After
    public void reset() throws Exception { // DaemonUtil's state would outlive the test: leave it as it starts
        DaemonUtil.disable();
        // The starting value of each field, such as layerCnt 1; a renamed field makes
        // getDeclaredField throw NoSuchFieldException and fails every test in teardown.
        Object[][] fields = {{"ctxRef", null}, {"layerCnt", 1}, {"destroyed", false}, {"didCallService", false}};
        for (Object[] f : fields) {
            Field field = DaemonUtil.class.getDeclaredField((String) f[0]);
            field.setAccessible(true);
            field.set(null, f[1]);
        }
    }

    @Test
    public void serviceRunsWhileTheGameIsInTheBackground() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).setup();
        DownloadManager.init(app);
        DownloadManager.process("{\"methodId\":\"downloadsetoptions\",\"options\":{\"backgroundalive\":true}}", null);
        final CountDownLatch applied = new CountDownLatch(1); // the worker answers after the options are set
        DownloadManager.process("{\"methodId\":\"downloadgetoptions\"}", result -> applied.countDown());
        // Waiting for the getoptions answer makes sure backgroundalive is applied before the
        // activity is stopped; the wait is capped at ten seconds.
        assertTrue(applied.await(10, TimeUnit.SECONDS));
        DaemonUtil.setForegroundMessage("42% downloaded");

        game.pause().stop();
        // The main looper is run a second forward before the check, so a start that DaemonUtil
        // posts or delays on the main thread still counts.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DaemonService.class.getName(), started.getComponent().getClassName());

        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0)); // raw/orbit plays
        // Creating the service is expected to post a foreground notification carrying the message
        // set with setForegroundMessage.
        DaemonService service = Robolectric.buildService(DaemonService.class, started).create().get();
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("LOTR keeps downloading", shadowOf(n).getContentTitle());
        assertEquals("42% downloaded", shadowOf(n).getContentText());

        game.start();
        // Starting the game activity again is expected to stop the service.
        assertEquals(DaemonService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void serviceRunsWhenTheActivityThatStartedItGoesToTheBackground() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<KeepAliveActivity> game = Robolectric.buildActivity(KeepAliveActivity.class).setup();
        game.pause().stop();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(DaemonService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        game.restart().resume().recreate(); // rotated: the new activity inits again
        game.pause().stop();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The init in the recreated activity keeps the keep-alive working: stopping it again
        // starts the service a second time.
        assertEquals(DaemonService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
