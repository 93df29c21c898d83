/*
 * When the last run crashed, copies the app's current log.txt into the crash handler folder as
 * prelog.txt.other. It skips the copy if log.txt.other already exists there or if log.txt is
 * missing. Only NeoXClient activities are handled, because the log location comes from them.
 */
package com.netease.neox;

import android.app.Activity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class PrePostCallback implements PluginCrashHunter.IPrePostListener {
    @Override
    public void onPrePost(Activity context, String handlerFolder, boolean lastTimeCrashed) {
        if (lastTimeCrashed) {
            String uploadLog = handlerFolder + "/log.txt.other";
            if ((new File(uploadLog)).exists()) {
                return;
            }
            // Other activity types have no getExternalDataDirectory, so nothing is copied for
            // them.
            if (context instanceof NeoXClient) {
                String curLogName = ((NeoXClient) context).getExternalDataDirectory() + "/log.txt";
                File curLog = new File(curLogName);
                if (!curLog.exists()) {
                    return;
                }
                String thisLogName = handlerFolder + "/prelog.txt.other";
                File thisLog = new File(thisLogName);
                try {
                    // An existing prelog.txt.other is not an error: FileOutputStream truncates it,
                    // and it is overwritten.
                    thisLog.createNewFile();

                    InputStream inStream = new FileInputStream(curLog);
                    OutputStream outStream = new FileOutputStream(thisLog);
                    byte[] buffer = new byte[1024];
                    int length;
                    // Copies in 1024-byte chunks until read returns -1 at end of file.
                    while ( (length = inStream.read(buffer)) > 0){
                        outStream.write(buffer, 0, length);
                    }
                    inStream.close();
                    outStream.close();
                } catch (Exception e) {
                    // Errors are printed and not rethrown, so onPrePost does not throw from the
                    // copy.
                    e.printStackTrace();
                }
            }
        }
    }
}
