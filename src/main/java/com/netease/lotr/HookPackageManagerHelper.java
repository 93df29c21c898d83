/*
 * Guards native activity startup when the launching intent carries new_so. It writes progress
 * markers to the lastMsg preference before each risky step, so a crash leaves a non-empty value
 * that HookClassLoaderHelper acts on at the next install by clearing the patched libraries. If the
 * package manager hook or the base onCreate fails, it calls Client.restart_and_cleanup and
 * returns; on success it writes an empty lastMsg.
 */
package com.netease.lotr;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.netease.neox.NativeInterface;

import java.io.PrintWriter;
import java.io.StringWriter;

public class HookPackageManagerHelper {
    private Client m_client;
    public boolean m_need_load_new_so = false;

    HookPackageManagerHelper(Client client) {
        m_client = client;
        Bundle extras = m_client.getIntent().getExtras();
        if (extras != null) {
            // Missing extras or a missing new_so key both leave the flag false, which also turns
            // off every status write.
            m_need_load_new_so = extras.getBoolean("new_so", false);
        }
    }

    public void hookNativeActivityPackage(Bundle savedInstanceState) {
        logLastPatchSoStatus("onCreate");
        NativeInterface.Dummy();

        // Without new_so the hook is skipped, and startup goes straight to the base onCreate.
        if ((m_need_load_new_so && !hookPMSForNativeActivity())) {
            m_client.restart_and_cleanup();
            return;
        }

        logLastPatchSoStatus("before NativeActivity onCreate");
        try {
            NativeInterface.Dummy();
            m_client.CallBaseOnCreate(savedInstanceState);
        } catch (Throwable t) {
            Log.e("NativeLibararyLoader",
                    "Fail to create NativeActivity");
            logLastPatchSoThrowable(t);
            m_client.restart_and_cleanup();
            return;
        }
        onPatchSoSuccess();
    }

    private void logLastPatchSoStatus(String status) {
        if (!m_need_load_new_so) {
            return;
        }
        final SharedPreferences prefs = m_client.getSharedPreferences(
                "neox_native_lib_loader", Activity.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        // commit is synchronous, so the marker is already stored if the next step crashes the
        // process.
        editor.putString("lastMsg", status);
        editor.commit();
        Log.i("NativeLibararyLoader", status);
    }

    private void logLastPatchSoThrowable(Throwable t) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // The full stack trace becomes lastMsg, which keeps it non-empty and so marks the start as
        // failed.
        t.printStackTrace(pw);
        logLastPatchSoStatus(sw.toString());
    }

    private void onPatchSoSuccess() {
        // An empty lastMsg marks success, since HookClassLoaderHelper treats only a non-empty
        // value as a failed start.
        logLastPatchSoStatus("");
    }
    private boolean hookPMSForNativeActivity() {
        // Above API 23 (M) no hook is installed, and the method reports success.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            return true;
        }
        try {
            FakePackageManagerForNative.hookPMS(m_client);
        } catch (Throwable e) {
            Log.e("NativeLibararyLoader",
                    "Fail to modify packageManager");
            logLastPatchSoThrowable(e);
            return false;
        }
        return true;
    }


}
