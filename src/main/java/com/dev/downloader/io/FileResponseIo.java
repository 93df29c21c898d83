/*
 * Handles one HTTP response for a task. It updates the task's byte counters as data arrives and
 * reports through the base class's onStart, onProgress and onEnd. It returns true when the body
 * was read to its end or no body was needed, and false after a read failure has gone to
 * handleException.
 */
package com.dev.downloader.io;

import com.dev.downloader.task.ItemTask;
import com.dev.downloader.utils.TimeRecordUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Writes the response content into the task's tmp file: appended to what is there on 206 (resume),
 * a fresh file on 200; 304 and 416 leave the file as it is.
 */
public class FileResponseIo extends AbstractResponseIo {

    FileResponseIo(ItemTask ref) {
        super(ref);
    }

    @Override
    public boolean onResponse(Call call, Response response) throws IOException {
        TimeRecordUtil.mark(this.ref.downFile);
        if (304 == response.code() || 416 == response.code()) {
            return true;
        }
        final boolean append = 206 == response.code();
        File tmp = new File(this.ref.downFile.tmpfilepath);
        // On resume, bytesRead starts at the tmp file's length so progress covers the whole file.
        // For example, 4000 bytes on disk plus a 6000-byte 206 body ends at 10000.
        this.ref.bytesRead = append ? tmp.length() : 0L;
        this.ref.retry.reset();
        onStart(response);
        InputStream is = response.body().byteStream();
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(tmp, append);
            byte[] buf = new byte[8 * 1024];
            int read;
            while ((read = is.read(buf)) > 0) {
                os.write(buf, 0, read);
                this.ref.bytesRead += read;
                this.ref.bytesTransfer += read;
                this.bytesCalculate += read;
                onProgress();
            }
            onProgress(true);
            return true;
        } catch (IOException e) {
            handleException(e, response);
        } finally {
            // onEnd runs and both streams close on every exit, including a failed write.
            onEnd();
            is.close();
            if (null != os) {
                os.close();
            }
        }
        return false;
    }
}
