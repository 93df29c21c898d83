/*
 * Moves downloaded native libraries into a slot directory under the app files folder and records
 * the outcome in the neox_native_lib_loader preferences. installDownloadedSo reads lastMsg, which
 * HookPackageManagerHelper writes during a new_so start and clears to empty on success. A
 * non-empty value means the last such start did not reach success, so the slot is wiped instead of
 * refilled. Otherwise the method installs ABI libraries through NativeLibararyLoader, copies .so
 * files from the download folder, and deletes that folder.
 */
package com.netease.lotr;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class HookClassLoaderHelper {
    /**
     * Static so that other classes can read it after installDownloadedSo; it is set only when the
     * class loader hack is active and the slot holds libclient.so.
     */
    public static boolean m_need_use_new_so = false;
    private Context m_client_context = null;
    private String m_neox_root = "";
    /**
     * Folder name used for the slot under the files directory, for the download under neox_root,
     * and by FakePackageManagerForNative for nativeLibraryDir.
     */
    public static final String m_patched_engine_so_path = "neox_lib_new";

    public void installDownloadedSo(Context client_context, String neox_root) {
        // Both path getters read these fields, so they give correct paths only after this method
        // has set them.
        m_client_context = client_context;
        m_neox_root = neox_root;
        final SharedPreferences prefs = client_context.getSharedPreferences(
                        "neox_native_lib_loader", Activity.MODE_PRIVATE);
        try {
            File slotDir = new File(getNeoxPatchLibPath());
            if (!slotDir.exists()) {
                slotDir.mkdirs();
            }
            String lastMsg = prefs.getString("lastMsg", "");
            if (!lastMsg.isEmpty()) {
                // Wiping the slot after a failed start leaves m_need_use_new_so false; lastMsg
                // itself is not reset here.
                Launcher.removeDirectory(slotDir.getPath());
                slotDir.mkdirs();
            } else {
                NativeLibararyLoader.installNavitveLibraryABI(m_client_context, slotDir.getPath());
                String so_src_path = getNeoxDownloadedLibPath();
                File so_src_dir = new File(so_src_path);
                copySoFolder(so_src_dir, slotDir);
                // The download folder is removed only after copySoFolder returns; a copy failure
                // throws past this line and keeps the download.
                Launcher.removeDirectory(so_src_path);
                if (NativeLibararyLoader.isClassLoaderHacked &&
                        new File(slotDir, "libclient.so").exists()) {
                    m_need_use_new_so = true;
                }
            }
        } catch (Throwable t) {
            // Any failure goes to NativeLibararyLoader.onThrowable instead of propagating, and the
            // finally block still records the state.
            NativeLibararyLoader.onThrowable(t);
        } finally {
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("isClassLoaderHacked", NativeLibararyLoader.isClassLoaderHacked);
            StringBuilder msg = new StringBuilder();
            // The summary is the prefix plus the hack flag, then each errorMsg entry on its own
            // line, for example neox_native_lib_loader_false followed by one line per error.
            msg.append("neox_native_lib_loader_");
            msg.append(NativeLibararyLoader.isClassLoaderHacked);
            for (String m : NativeLibararyLoader.errorMsg) {
                msg.append("\n").append(m);
            }
            editor.putString("msg", msg.toString());
            // commit writes synchronously, so the record is on disk before startup continues.
            editor.commit();
        }
    }

    private void copySoFolder(File srcFile, File destFile) throws IOException {
        // Does nothing when either side is missing or is not a directory, so an absent download
        // leaves the slot as installNavitveLibraryABI left it.
        if (!destFile.exists() || !destFile.isDirectory()
                || !srcFile.exists() || !srcFile.isDirectory()) {
            return;
        }
        File[] files = srcFile.listFiles();
        if (files == null || files.length == 0)
            return;

        for (File file : files) {
            String file_name = file.getName();
            // Only files ending in .so are copied; subfolders and other files are skipped.
            if (!file_name.endsWith(".so")) {
                continue;
            }
            File destFileName = new File(destFile, file_name);
            if (destFileName.exists()) {
                // An existing file of the same name is deleted first, so the downloaded copy
                // replaces it.
                destFileName.delete();
            }
            FileChannel srcChannel = null;
            FileChannel dstChannel = null;
            try {
                srcChannel = new FileInputStream(file).getChannel();
                dstChannel = new FileOutputStream(destFileName).getChannel();
                // Copies through file channels, from offset 0 for the source's full size.
                srcChannel.transferTo(0, srcChannel.size(), dstChannel);
            } catch (IOException e) {
                Log.e("NeoXDevice", "failed to copy so file " + file_name);
                e.printStackTrace();
                destFileName.delete(); // no partial library; the download stays for the next start
                throw e;
            } finally {
                try {
                    if (srcChannel != null) {
                        srcChannel.close();
                    }
                    if (dstChannel != null) {
                        dstChannel.close();
                    }
                } catch (IOException e) {
                }
            }
        }
    }

    public String getNeoxPatchLibPath() {
        return new File(m_client_context.getFilesDir(), m_patched_engine_so_path).getPath();
    }

    private String getNeoxDownloadedLibPath() {
        return new File(m_neox_root, m_patched_engine_so_path).getPath();
    }
}
