/*
 * Redirects the process's package manager so that activity lookups report the patched native
 * library directory instead of the installed one. hookPMS puts a dynamic proxy into both the
 * sPackageManager field of the current ActivityThread and the mPM field of the context's
 * PackageManager. Every call then passes through invoke, which forwards it to the real object and
 * rewrites getActivityInfo results. The path it inserts is the files directory plus
 * HookClassLoaderHelper.m_patched_engine_so_path, the same folder that installDownloadedSo fills.
 */
package com.netease.lotr;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

// 代理PackageManager，使getActivityInfo返回的nativeLibraryDir指向补丁so目录
public class FakePackageManagerForNative implements InvocationHandler {
    private Context context;
    private Object pm;

    public FakePackageManagerForNative(Context context, Object pm) {
        this.context = context;
        this.pm = pm;
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        Object result = method.invoke(pm, args);
        // Only getActivityInfo results are altered, and the same ActivityInfo object is returned
        // after its nativeLibraryDir is overwritten.
        if ("getActivityInfo".equals(method.getName())){
            ActivityInfo aInfo = (ActivityInfo) result;
            aInfo.applicationInfo.nativeLibraryDir =
                    new File(context.getFilesDir(), HookClassLoaderHelper.m_patched_engine_so_path).
                            getPath();
        }
        return result;
    }

    public static void hookPMS(Context context) throws Throwable {
        Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
        Object curActivityThread = activityThreadClass.
                getDeclaredMethod("currentActivityThread").
                invoke(null);

        Field sPackageManager = activityThreadClass.getDeclaredField("sPackageManager");
        sPackageManager.setAccessible(true);
        Object pm = sPackageManager.get(curActivityThread);
        Class<?> iPackageManagerClass = Class.forName("android.content.pm.IPackageManager");
        Object newPm = Proxy.newProxyInstance(iPackageManagerClass.getClassLoader(),
                new Class[]{iPackageManagerClass},
                new FakePackageManagerForNative(context, pm));

        // Both references are replaced, because code reaching the manager through ActivityThread
        // or through the context's PackageManager would otherwise still get unproxied results.
        sPackageManager.set(curActivityThread, newPm);

        PackageManager packageManager = context.getPackageManager();
        Field mPM = packageManager.getClass().getDeclaredField("mPM");
        mPM.setAccessible(true);
        mPM.set(packageManager, newPm);
    }
}
