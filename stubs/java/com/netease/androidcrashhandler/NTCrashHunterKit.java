// Stand-in for the crash-hunter SDK (com.netease.androidcrashhandler), outside code that no registry
// serves. It does the local work: keeps the report parameters, catches uncaught Java exceptions once
// hunting has started and keeps a record of each, tells at the next start that the last run crashed,
// and puts the crash records and posted files into the upload folder, for a crash server that is not
// rebuilt. Native crashes are the engine's: their callback library is only kept.
package com.netease.androidcrashhandler;

import android.content.Context;

import com.netease.androidcrashhandler.callback.IPrePostCallBack;
import com.netease.androidcrashhandler.init.InitProxy;
import com.netease.androidcrashhandler.init.ParamsInfo;
import com.netease.androidcrashhandler.javacrash.JavaCrashCallBack;
import com.netease.androidcrashhandler.other.NTAssociatedFile;
import com.netease.androidcrashhandler.util.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class NTCrashHunterKit {
    private static final String TAG = "crashhunter";
    private static final NTCrashHunterKit sKit = new NTCrashHunterKit();

    private final ParamsInfo mParamsInfo = new ParamsInfo();
    private final Map<String, String> mSoParams = new HashMap<>();
    private final Map<String, String> mConditions = new HashMap<>();
    private JavaCrashCallBack mJavaCrashCallBack;
    private IPrePostCallBack mPrePostCallBack;
    private File mCrashDir;   // records of this run's crashes, uploaded at the next start
    private File mUploadDir;
    private boolean mLastTimeCrash;
    private boolean mHunting;

    public static NTCrashHunterKit sharedKit() {
        return sKit;
    }

    public void init(Context context) {
        File root = new File(context.getFilesDir(), "crashhunter");
        mCrashDir = new File(root, "crash");
        mUploadDir = new File(root, "upload");
        mCrashDir.mkdirs();
        mUploadDir.mkdirs();
        String[] crashes = mCrashDir.list();
        mLastTimeCrash = crashes != null && crashes.length > 0;
    }

    public void setParam(String key, String value) {
        try {
            mParamsInfo.getmParamsJson().put(key, value);
        } catch (JSONException e) {
            LogUtils.i(TAG, "setParam " + key + ": " + e);
        }
    }

    public ParamsInfo getmCurrentParamsInfo() {
        return mParamsInfo;
    }

    public void setUrl(String url) {
        InitProxy.getInstance().setUploadUrl(url);
    }

    public void setHost(String host) {
        InitProxy.getInstance().setUploadUrl("https://" + host);
    }

    public void setSoParam(String key, String value) {
        mSoParams.put(key, value);
    }

    public String getSoParam(String key) {
        return mSoParams.get(key);
    }

    public void setBranch(String branch) {
        setParam("branch", branch);
    }

    public boolean safelyBindCondition(String key, String value) {
        if (key == null || key.isEmpty() || value == null)
            return false;
        mConditions.put(key, value);
        return true;
    }

    public boolean safelyUnbindCondition(String key, String value) {
        return mConditions.remove(key, value);
    }

    public void setJavaCrashCallBack(JavaCrashCallBack callBack) {
        mJavaCrashCallBack = callBack;
    }

    public void setIPrePostCallBack(IPrePostCallBack callBack) {
        mPrePostCallBack = callBack;
    }

    public String getUploadFileDir() {
        return mUploadDir.getAbsolutePath();
    }

    public boolean isLastTimeCrash() {
        return mLastTimeCrash;
    }

    public void startHuntingCrash() {
        if (!mHunting) {
            mHunting = true;
            final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
                onJavaCrash(e);
                if (previous != null)
                    previous.uncaughtException(thread, e);
                else
                    e.printStackTrace();
            });
        }
        if (mLastTimeCrash) {
            if (mPrePostCallBack != null)
                mPrePostCallBack.prePostHandle();
            for (File crash : mCrashDir.listFiles())
                crash.renameTo(new File(mUploadDir, crash.getName()));
        }
    }

    private void onJavaCrash(Throwable e) {
        File record = new File(mCrashDir, "java_crash_" + System.currentTimeMillis() + ".txt");
        try (PrintWriter out = new PrintWriter(record)) {
            out.println(mParamsInfo.getmParamsJson());
            out.println(new JSONObject(mConditions));
            e.printStackTrace(out);
        } catch (IOException ex) {
            LogUtils.i(TAG, "crash record not written: " + ex);
        }
        if (mJavaCrashCallBack != null)
            mJavaCrashCallBack.crashCallBack(e);
    }

    public NTAssociatedFile initWithFile(String fileName, String content, String path) {
        return new NTAssociatedFile(fileName, content, path);
    }

    public void postFile(NTAssociatedFile file, ArrayList<NTAssociatedFile> otherFiles, String type) {
        try {
            file.writeTo(mUploadDir);
            if (otherFiles != null) {
                for (NTAssociatedFile other : otherFiles)
                    other.writeTo(mUploadDir);
            }
            LogUtils.i(TAG, "posted a " + type + " report");
        } catch (IOException e) {
            LogUtils.i(TAG, "post failed: " + e);
        }
    }
}
