/*
 * Changes the app's class loader through reflection so that a given folder is searched first for
 * native libraries. Success is reported in isClassLoaderHacked and failures as stack traces in
 * errorMsg. Both are public static fields that callers read after installNavitveLibraryABI
 * returns.
 */
package com.netease.lotr;

import android.content.Context;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

// Puts the patched engine's folder first in the class loader's native library path, so that
// NativeActivity loads libclient.so from there.
public class NativeLibararyLoader
{
    public static boolean isClassLoaderHacked = false;
    public static List<String> errorMsg = new ArrayList<String>();

    @SuppressWarnings("unchecked")
    public static void installNavitveLibraryABI(Context context, String folder)
    {
        // Reset first, so a failed call leaves the flag false even after an earlier success.
        isClassLoaderHacked = false;
        try {
            ClassLoader loader = context.getClassLoader();
            Field pathListField = Class.forName("dalvik.system.BaseDexClassLoader").getDeclaredField("pathList");
            pathListField.setAccessible(true);
            Object pathList = pathListField.get(loader);
            Field dirsField = pathList.getClass().getDeclaredField("nativeLibraryDirectories");
            dirsField.setAccessible(true);
            List<File> dirs = (List<File>) dirsField.get(pathList);
            // Index 0 puts the folder ahead of the app's own library folder, so a library with the
            // same name there is found first.
            dirs.add(0, new File(folder));
            Field sysDirsField = pathList.getClass().getDeclaredField("systemNativeLibraryDirectories");
            sysDirsField.setAccessible(true);
            List<File> all = new ArrayList<File>(dirs);
            all.addAll((List<File>) sysDirsField.get(pathList));
            // Library lookup walks the element list, not the folder list, so the elements are
            // rebuilt from the app folders (the new one first) followed by the system folders.
            // invoke gets null because makePathElements is called as a static method.
            Method make = pathList.getClass().getDeclaredMethod("makePathElements", List.class);
            make.setAccessible(true);
            Field elementsField = pathList.getClass().getDeclaredField("nativeLibraryPathElements");
            elementsField.setAccessible(true);
            elementsField.set(pathList, make.invoke(null, all));
            isClassLoaderHacked = true;
        } catch (Throwable t) {
            onThrowable(t);
        }
    }

    /**
     * errorMsg grows by one trace per recorded throwable, and nothing here clears it.
     */
    public static void onThrowable(Throwable t)
    {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        errorMsg.add(sw.toString());
    }
}
