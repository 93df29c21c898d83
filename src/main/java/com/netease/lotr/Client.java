package com.netease.lotr;

import android.content.Intent;
import android.os.Bundle;

import com.netease.neox.NeoXClient;
import com.netease.neox.PluginCrashHunter;
import com.netease.neox.PluginManager;
import com.netease.neox.PrePostCallback;

import java.io.File;

// The game's Activity: the NeoX engine with this app's plug-ins.
public class Client extends NeoXClient
{
    @Override
    protected void initPlugins(PluginManager mgr)
    {
        super.initPlugins(mgr);
        mgr.register(new PluginCrashHunter().setPrePostListener(new PrePostCallback()));
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        HookPackageManagerHelper helper = new HookPackageManagerHelper(this);
        if (helper.m_need_load_new_so) {
            helper.hookNativeActivityPackage(savedInstanceState);
        } else {
            CallBaseOnCreate(savedInstanceState);
        }
    }

    public void CallBaseOnCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    // The patched engine failed: drop it and start the game again on the shipped one.
    public void restart_and_cleanup()
    {
        Launcher.removeDirectory(new File(getFilesDir(), HookClassLoaderHelper.m_patched_engine_so_path).getPath());
        Intent intent = new Intent(this, Client.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
