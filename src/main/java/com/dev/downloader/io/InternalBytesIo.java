/*
 * Checks the in-memory bytes. Missing bytes, or a size above zero that differs from their length,
 * gives SizeError; a size of zero or less skips the length check. When isHashEquals accepts
 * "NotMD5", hashing is skipped. Otherwise the bytes are hashed with the job's chf and compared.
 */
package com.dev.downloader.io;

import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.task.ItemTask;

import java.io.ByteArrayInputStream;

import okhttp3.Response;

/**
 * Checks the size and hash of content read into memory (rammode).
 */
public class InternalBytesIo extends AbstractDownFileIo {
    private final ItemTask ref;

    public InternalBytesIo(ItemTask ref) {
        super(ref.downFile);
        this.ref = ref;
    }

    @Override
    public ErrorState process(Response response) {
        byte[] bytes = ref.bytes;
        if (null == bytes || (0 < downFile.size() && downFile.size() != bytes.length)) {
            return ErrorState.SizeError;
        }
        if (downFile.isHashEquals("NotMD5")) {
            return ErrorState.Success;
        }
        String hash = DigestIo.digest(downFile.chf, new ByteArrayInputStream(bytes));
        return downFile.isHashEquals(hash) ? ErrorState.Success : ErrorState.HashError;
    }
}
