/*
 * Streams a file through a 64 KiB buffer into an xxHash from XxHashingManager or into MD5, and
 * returns the hex string. The result is null when the path is not a regular file or when reading
 * or hashing fails. digestDl hashes the tmp file and digestOg the final path. The static digest
 * also serves InternalBytesIo for in-memory content.
 */
package com.dev.downloader.io;

import com.dev.downloader.hash.XxHashingInterface;
import com.dev.downloader.hash.XxHashingManager;
import com.dev.downloader.model.DownFile;
import com.dev.downloader.utils.HashUtil;
import com.dev.downloader.utils.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * Hash of a file's downloaded (tmp) or final content by the job's [chf]: xxhash32 / xxhash64, md5 otherwise.
 */
public class DigestIo {
    private final DownFile downFile;

    public DigestIo(DownFile downFile) {
        this.downFile = downFile;
    }

    public String digestDl() {
        return digest(downFile.tmpfilepath);
    }

    public String digestOg() {
        return digest(downFile.filepath);
    }

    private String digest(String path) {
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            return digest(downFile.chf, in);
        } catch (IOException e) {
            LogUtil.e("DigestIo", "" + e);
            return null;
        }
    }

    static String digest(String chf, InputStream in) {
        try {
            byte[] buf = new byte[64 * 1024];
            int read;
            if (null != chf && chf.startsWith("xxhash")) {
                // Any chf starting with "xxhash" picks its width by suffix: "xxhash64" gives 64,
                // anything else, "xxhash32" included, gives 32.
                XxHashingInterface xx = XxHashingManager.createInstance(chf.endsWith("64") ? 64 : 32);
                while ((read = in.read(buf)) > 0) {
                    xx.update(buf, 0, read);
                }
                return xx.getResult();
            }
            // A null chf or any other name falls through to MD5.
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            while ((read = in.read(buf)) > 0) {
                md5.update(buf, 0, read);
            }
            return HashUtil.toHex(md5.digest());
        } catch (Exception e) {
            LogUtil.e("DigestIo", "" + e);
            return null;
        }
    }
}
