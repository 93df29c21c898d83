/*
 * Serves as the base native activity for the engine. Each lifecycle and system callback first runs
 * the platform's own handling, then fans out to one shared PluginManager, so plugins see events in
 * the order the activity receives them. Plugins are registered in initPlugins during onCreate,
 * before the manager's own onCreate, and subclasses can override it to add more. The remaining
 * helpers return app directories, device build fields, asset listings and package versions as
 * plain strings, arrays or numbers, and can shut the activity down.
 */
package com.netease.neox;

import android.app.Activity;
import android.app.NativeActivity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;

import com.netease.neox.nxandroid.R;

import java.io.File;
import java.io.IOException;

public abstract class NeoXClient extends NativeActivity
{
    /**
     * Selectors for getBuildInfo, each mapped to one Build field by its switch; a new constant
     * needs a matching case there or it yields "Unknown".
     */
    public static final int BUILDINFO_BOARD = 0;
    public static final int BUILDINFO_BOOTLOADER = 1;
    public static final int BUILDINFO_BRAND = 2;
    public static final int BUILDINFO_DEVICE = 3;
    public static final int BUILDINFO_DISPLAY = 4;
    public static final int BUILDINFO_FINGERPRINT = 5;
    public static final int BUILDINFO_HARDWARE = 6;
    public static final int BUILDINFO_HOST = 7;
    public static final int BUILDINFO_ID = 8;
    public static final int BUILDINFO_MANUFACTURER = 9;
    public static final int BUILDINFO_MODEL = 10;
    public static final int BUILDINFO_PRODUCT = 11;
    public static final int BUILDINFO_RADIO = 12;
    public static final int BUILDINFO_TAGS = 13;
    public static final int BUILDINFO_TYPE = 14;
    public static final int BUILDINFO_USER = 15;

    private static native void NativeOnResume();

    /**
     * Created with the activity itself, so it exists before onCreate calls initPlugins; every
     * forwarded callback goes through this one instance.
     */
    private PluginManager m_plugin_mgr = new PluginManager();

    /**
     * Called once from onCreate before the manager's onCreate, so plugins registered here get the
     * create callback; an override that skips super drops PluginNeoXView.
     */
    protected void initPlugins(PluginManager mgr)
    {
        mgr.register(new PluginNeoXView());
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        initPlugins(m_plugin_mgr);
        m_plugin_mgr.onCreate(this, savedInstanceState);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        m_plugin_mgr.onPause(this);
    }

    @Override
    public void onStop()
    {
        super.onStop();

        m_plugin_mgr.onStop(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Native code resumes before plugins get onResume, so plugins can rely on the native side
        // already running.
        NativeOnResume();
        m_plugin_mgr.onResume(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        m_plugin_mgr.onStart(this);
    }

    @Override
    public void onRestart()
    {
        super.onRestart();

        m_plugin_mgr.onRestart(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        m_plugin_mgr.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        m_plugin_mgr.onWindowFocusChanged(this, hasFocus);
    }

    @Override
    public void onConfigurationChanged(Configuration config)
    {
        super.onConfigurationChanged(config);

        m_plugin_mgr.onConfigurationChanged(this, config);
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        m_plugin_mgr.onNewIntent(this, intent);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        m_plugin_mgr.onSaveInstanceState(this, outState);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();

        m_plugin_mgr.onBackPressed(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Unlike the other callbacks this neither calls super nor passes the activity; the results
        // go only to the plugins.
        m_plugin_mgr.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        m_plugin_mgr.onDestroy(this);
    }

    public IPlugin getPlugin(String name) {
        return m_plugin_mgr.getPlugin(name);
    }

    public void registerPlugin(IPlugin plugin) {
        m_plugin_mgr.register(plugin);
    }

    public String getDataDirectory()
    {
        // Joins the app's files directory and the neox_root string resource with one slash; the
        // directory isn't created here.
        return getApplicationContext().getFilesDir().getAbsolutePath() + '/' + getResources().getString(R.string.neox_root);
    }

    public String getExternalDataDirectory()
    {
        // getExternalFilesDir returns null when shared storage isn't available, and that null is
        // passed back instead of a path.
        File f = getApplicationContext().getExternalFilesDir(null);
        if (f == null)
            return null;
        return f.getAbsolutePath() + '/' + getResources().getString(R.string.neox_root);
    }

    public String getDocumentsDirectory()
    {
        // Nests Documents under the external data path, so it is null whenever
        // getExternalDataDirectory is.
        String dir = getExternalDataDirectory();
        if (dir == null)
            return null;
        return dir + "/Documents";
    }

    public String getObbDirectory()
    {
        File f = getApplicationContext().getObbDir();
        if (f == null)
            return null;
        return f.getAbsolutePath();
    }

    //util
    public String getBuildInfo(int type)
    {
        // Maps a selector to a device field, e.g. 10 gives Build.MODEL; any value outside 0..15
        // falls to the default. The radio case calls getRadioVersion, which can return null.
        switch(type)
        {
        case BUILDINFO_BOARD          : return Build.BOARD;
        case BUILDINFO_BOOTLOADER     : return Build.BOOTLOADER;
        case BUILDINFO_BRAND          : return Build.BRAND;
        case BUILDINFO_DEVICE         : return Build.DEVICE;
        case BUILDINFO_DISPLAY        : return Build.DISPLAY;
        case BUILDINFO_FINGERPRINT    : return Build.FINGERPRINT;
        case BUILDINFO_HARDWARE       : return Build.HARDWARE;
        case BUILDINFO_HOST           : return Build.HOST;
        case BUILDINFO_ID             : return Build.ID;
        case BUILDINFO_MANUFACTURER   : return Build.MANUFACTURER;
        case BUILDINFO_MODEL          : return Build.MODEL;
        case BUILDINFO_PRODUCT        : return Build.PRODUCT;
        case BUILDINFO_RADIO          : return Build.getRadioVersion();
        case BUILDINFO_TAGS           : return Build.TAGS;
        case BUILDINFO_TYPE           : return Build.TYPE;
        case BUILDINFO_USER           : return Build.USER;
        default:
            return "Unknown";
        }
    }

    public String[] listAssetPaths(String path)
    {
        try {
            // Null comes back both for an empty listing and for a failed one, so callers can't
            // tell a plain file or missing path from an I/O error.
            String[] files = getAssets().list(path);
            return files.length > 0 ? files : null;
        } catch (IOException ex) {
            NXLog.logException(ex);
            return null;
        }
    }

    public boolean isAssetPathDirectory(String path)
    {
        try {
            // Only a listing with at least one entry counts, so an empty asset directory, a plain
            // file and an I/O error all read as false.
            String[] files = getAssets().list(path);
            if (files != null && files.length > 0)
                return true;
            else
                return false;
        } catch (IOException ex) {
            return false;
        }
    }

    public String getAppPackageName()
    {
        return getApplicationContext().getPackageName();
    }

    public String getAppVersionName()
    {
        try {
            // Falls back to "UnknownVersion", after logging, when the app's own package can't be
            // looked up.
            PackageInfo pInfo = getApplicationContext().getPackageManager().getPackageInfo(getAppPackageName(), 0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            NXLog.logException(ex);
            return "UnknownVersion";
        }
    }

    public int getAppVersionCode()
    {
        try {
            PackageInfo pInfo = getApplicationContext().getPackageManager().getPackageInfo(getAppPackageName(), 0);
            // From Android P on, the long version code is cast to int, which keeps only its low 32
            // bits; older releases read the int field. Returns 0 if the package lookup fails.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                return (int)pInfo.getLongVersionCode();
            return pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException ex) {
            NXLog.logException(ex);
            return 0;
        }
    }

    public void terminate()
    {
        final Activity activity = this;
        // Finishing is posted to the UI thread, so this can be called from native code or any
        // other thread.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                activity.finish();
            }
        });
    }
};
