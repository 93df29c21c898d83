package com.dev.downloader.io;

import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.task.ItemTask;
import com.dev.downloader.utils.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Joins the finished slices of a split file: the first slice is the file's tmp file, the others are
 * appended to it in order and removed.
 */
public class MergeSplitsIo {
    private final ItemTask ref;

    public MergeSplitsIo(ItemTask ref) {
        this.ref = ref;
    }

    public ErrorState process() {
        File tmp = new File(ref.downFile.tmpfilepath);
        try (OutputStream os = new FileOutputStream(tmp, true)) {
            byte[] buf = new byte[64 * 1024];
            for (int i = 1; i < ref.tasks.length; ++i) {
                File slice = new File(ref.tasks[i].downFile.filepath);
                try (InputStream is = new FileInputStream(slice)) {
                    int read;
                    while ((read = is.read(buf)) > 0) {
                        os.write(buf, 0, read);
                    }
                }
                slice.delete();
            }
            return ErrorState.Success;
        } catch (IOException e) {
            LogUtil.e("MergeSplitsIo", "" + e);
            return ErrorState.WriteFileError;
        }
    }
}
