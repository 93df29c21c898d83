/*
 * Deletes a folder tree depth-first.
 */
package com.netease.lotr;

import java.io.File;

public class Launcher
{
    /**
     * Children are removed before their folder, because a folder that still has entries cannot be
     * deleted. listFiles gives null for a missing path or a plain file, and then only dir.delete
     * runs. The results of delete are ignored.
     */
    public static void removeDirectory(String path)
    {
        File dir = new File(path);
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    removeDirectory(f.getPath());
                } else {
                    f.delete();
                }
            }
        }
        dir.delete();
    }
}
