/*
 * Configures the crash-reporting kit when the activity is created and exposes it to native code
 * for reports, parameters and file uploads. onCreate reads project, key, upload address, engine
 * version and native library name from resources or the manifest, registers Java-crash and
 * pre-upload callbacks that call into native code, and starts hunting unless a resource flag
 * delays it. The other methods are thin wrappers over the kit's shared instance; those that read
 * parameters pull them from its current params JSON and return null when the key is absent.
 * m_activity, set in onCreate, is used later by postData and the pre-upload callback.
 */
package com.netease.neox;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.netease.androidcrashhandler.NTCrashHunterKit;
import com.netease.androidcrashhandler.callback.IPrePostCallBack;
import com.netease.androidcrashhandler.init.InitProxy;
import com.netease.androidcrashhandler.javacrash.JavaCrashCallBack;
import com.netease.androidcrashhandler.other.NTAssociatedFile;
import com.netease.neox.crashhunter.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.json.JSONException;

public class PluginCrashHunter extends PluginBase {
    private IPrePostListener m_prePost = null;
    private Activity m_activity = null;

    /**
     * Optional hook run right after the native pre-upload callback, with the upload directory and
     * whether the previous run crashed.
     */
    public static interface IPrePostListener {
        void onPrePost(Activity activity, String path, boolean lastTimeCrashed);
    }

    public IPrePostListener getPrePostListener() {
        return m_prePost;
    }

    /**
     * Returns this for chaining; the listener is read each time an upload is prepared, so it can
     * be set after onCreate.
     */
    public PluginCrashHunter setPrePostListener(IPrePostListener listener) {
        m_prePost = listener;
        return this;
    }

    @Override
    public String getName() { return "crashhunter"; }

    @Override
    public void onCreate(final Activity activity, Bundle savedInstance) {
        m_activity = activity;
        NTCrashHunterKit.sharedKit().init(activity);
        final String prj = activity.getString(R.string.nxcrashhunter_project);
        final String key = activity.getString(R.string.nxcrashhunter_appkey);
        // A missing project or key is only logged; setup goes on with the empty values.
        if (TextUtils.isEmpty(prj) || TextUtils.isEmpty(key)) {
            Log.e("nxcrashhunter", "CrashHunter project or key not set!");
        }

        NTCrashHunterKit.sharedKit().setParam("project", prj);
        NTCrashHunterKit.sharedKit().setParam("appkey", key);
        // Placeholder until setGameVersion replaces it.
        NTCrashHunterKit.sharedKit().setParam("res_version", "NULL");

        final String upload_url = activity.getString(R.string.nxcrashhunter_upload_url);
        if (upload_url.length() > 0)
        {
            if (upload_url.startsWith("http://") || upload_url.startsWith("https://"))
                NTCrashHunterKit.sharedKit().setUrl(upload_url);
            else
                NTCrashHunterKit.sharedKit().setHost(upload_url);
        }
        PackageInfo packageInfo = null;
        try {
            // Activities and their meta-data feed the library-name fallback below; on failure
            // packageInfo stays null and both fallbacks use their defaults.
            packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_ACTIVITIES | PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException ex) {
            NXLog.logException(ex);
        }

        String engine_ver = activity.getString(R.string.nxcrashhunter_engine_version);
        // An empty resource falls back to the app's versionName, or to "NULL" when package info
        // could not be read.
        if (engine_ver.length() == 0)
            engine_ver = packageInfo != null ? packageInfo.versionName : "NULL";
        NTCrashHunterKit.sharedKit().setParam("engine_version", engine_ver);

        String soname = activity.getString(R.string.nxcrashhunter_so);
        if (soname.length() == 0) {
            // fall back to the native library declared for this activity in the manifest
            soname = null;
            // Finds the manifest entry named like this class's canonical name and reads
            // android.app.lib_name, the key NativeActivity uses for its library; a bare name
            // becomes a file name, e.g. main turns into libmain.so.
            Class<?> cls = activity.getClass();
            String cln = cls.getCanonicalName();
            ActivityInfo activityInfo = null;
            if (packageInfo != null) {
                for (ActivityInfo ai : packageInfo.activities) {
                    if (ai.name.equals(cln)) {
                        activityInfo = ai;
                        break;
                    }
                }
            }
            if (activityInfo != null && activityInfo.metaData != null) {
                soname = activityInfo.metaData.getString("android.app.lib_name", null);
                if (soname != null && !soname.endsWith(".so")) {
                    soname = "lib" + soname + ".so";
                }
            }
        }
        // Without a library name the kit gets no native callback parameters; only an error is
        // logged.
        if (soname != null) {
            NTCrashHunterKit.sharedKit().setSoParam("callback_so_path", soname);
            NTCrashHunterKit.sharedKit().setSoParam("callback_method_name", "NativeOnNativeCrash");
            Log.i("nxcrashhunter", "Native so " + soname);
        } else {
            Log.e("nxcrashhunter", "Failed to resolve CALLBACK_SO_PATH");
        }

        NTCrashHunterKit.sharedKit().setJavaCrashCallBack(new JavaCrashCallBack() {
            @Override
            public void crashCallBack(Throwable e) {
                NativeOnJavaCrash();
            }
        });
        NTCrashHunterKit.sharedKit().setIPrePostCallBack(new IPrePostCallBack() {
            @Override
            public void prePostHandle() {
                // Native code is told first, then the optional listener, both with the same
                // directory and last-crash flag.
                String path = NTCrashHunterKit.sharedKit().getUploadFileDir();

                boolean lastTimeCrashed = NTCrashHunterKit.sharedKit().isLastTimeCrash();
                NativeOnPrePost(path, lastTimeCrashed);
                if (m_prePost != null)
                    m_prePost.onPrePost(m_activity, path, lastTimeCrashed);
            }
        });

        // When the delay flag is true, hunting is left unstarted here.
        if (!activity.getResources().getBoolean(R.bool.nxcrashhunter_delay_start)) {
            NTCrashHunterKit.sharedKit().startHuntingCrash();
        }
    }

    //util
    public void setGameVersion(String version) {
        // A null version is stored as "unknown" rather than passed through.
        if (version == null)
            version = "unknown";
        NTCrashHunterKit.sharedKit().setParam("res_version", version);
    }

    public String getEngineVersion() {
        String value = null;
        try {
            // getString throws JSONException for an absent key, and that exception is swallowed,
            // so a missing engine_version yields null.
            value = NTCrashHunterKit.sharedKit().getmCurrentParamsInfo().getmParamsJson().getString("engine_version");
        } catch (JSONException e)
        {
        }
        return value;
    }

    public void setParam(String key, String value) {
        NTCrashHunterKit.sharedKit().setParam(key, value);
    }

    public String getParam(String key) {
        String value = null;
        try {
            value = NTCrashHunterKit.sharedKit().getmCurrentParamsInfo().getmParamsJson().getString(key);
        } catch (JSONException e)
        {
        }
        return value;
    }

    public String getUploadUrl() {
        return InitProxy.getInstance().getUploadUrl();
    }

    public void postOtherError(String filename, String data) {
        // The file is named after the given name plus .other and carries the data inline with no
        // extra files, under type OTHER; postScriptError does the same with .script and
        // SCRIPT_ERROR.
        NTAssociatedFile file = NTCrashHunterKit.sharedKit().initWithFile(String.format("%s.other", filename), data, null);
        NTCrashHunterKit.sharedKit().postFile(file, null, "OTHER");
    }

    public void postScriptError(String filename, String data) {
        NTAssociatedFile file = NTCrashHunterKit.sharedKit().initWithFile(String.format("%s.script", filename), data, null);
        NTCrashHunterKit.sharedKit().postFile(file, null, "SCRIPT_ERROR");
    }
    
    public void postFiles(String[] files, String type) {
        // The first path becomes the main file and the rest ride along as extras, each named by
        // its last path part; e.g. {"/a/dump.zip", "/a/log.txt"} posts dump.zip with log.txt
        // attached. A null or empty array posts nothing.
        if (files == null || files.length == 0)
            return;
        File file = new File(files[0]);
        NTAssociatedFile zip = NTCrashHunterKit.sharedKit().initWithFile(file.getName(), null, files[0]);
        ArrayList<NTAssociatedFile> otherFiles = null;
        if (files.length > 1) {
            otherFiles = new ArrayList<>(files.length - 1);
            for (int i = 1; i < files.length; i++) {
                file = new File(files[i]);
                otherFiles.add(NTCrashHunterKit.sharedKit().initWithFile(file.getName(), null, files[i]));
            }
        }
        NTCrashHunterKit.sharedKit().postFile(zip, otherFiles, type);
    }

    public void postData(String filename, byte[] data, String type) {
        // Writes the bytes to <filename>.data in the cache directory, replacing any earlier file,
        // and posts it only if the write succeeded; null or empty data posts nothing.
        if (data == null || data.length == 0)
            return;
        boolean writeOK = true;
        String fileName = String.format("%s.data", filename);
        File file = new File(m_activity.getCacheDir(), fileName);
        try (FileOutputStream outStream = new FileOutputStream(file)) {
            outStream.write(data);
        } catch (Exception ex) {
            NXLog.logException(ex);
            writeOK = false;
        }
        if (writeOK) {
            NTAssociatedFile aFile = NTCrashHunterKit.sharedKit().initWithFile(fileName, null, file.getAbsolutePath());
            NTCrashHunterKit.sharedKit().postFile(aFile, null, type);
        }
    }

    public void postUserInfo(String uid, String urs, String username, String serverId) {
        // Each null argument is stored as the string NULL, so all four keys are always set;
        // serverId goes under server_name.
        NTCrashHunterKit.sharedKit().setParam("uid", uid == null ? "NULL" : uid);
        NTCrashHunterKit.sharedKit().setParam("urs", urs == null ? "NULL" : urs);
        NTCrashHunterKit.sharedKit().setParam("username", username == null ? "NULL" : username);
        NTCrashHunterKit.sharedKit().setParam("server_name", serverId == null ? "NULL" : serverId);
    }

    public String getProject() {
        String value = null;
        try {
            value = NTCrashHunterKit.sharedKit().getmCurrentParamsInfo().getmParamsJson().getString("project");
        } catch (JSONException e) {
        }
        return value;
    }

    public String getKey() {
        String value = null;
        try {
            value = NTCrashHunterKit.sharedKit().getmCurrentParamsInfo().getmParamsJson().getString("appkey");
        } catch (JSONException e) {
        }
        return value;
    }

    public void setBranch(String branch) {
        // A null branch leaves the current branch unchanged.
        if (branch != null)
            NTCrashHunterKit.sharedKit().setBranch(branch);
    }

    public void captureBacktrace() {
    }

    public boolean safelyBindCondition(String conditionKey, String conditionValue) {
        return NTCrashHunterKit.sharedKit().safelyBindCondition(conditionKey, conditionValue);
    }

    public boolean safelyUnbindCondition(String conditionKey, String conditionValue) {
        return NTCrashHunterKit.sharedKit().safelyUnbindCondition(conditionKey, conditionValue);
    }

    public boolean isLastTimeCrash() {
        return NTCrashHunterKit.sharedKit().isLastTimeCrash();
    }

    private static native void NativeOnJavaCrash();
    private static native void NativeOnPrePost(String path, boolean lastTimeCrashed);
};
