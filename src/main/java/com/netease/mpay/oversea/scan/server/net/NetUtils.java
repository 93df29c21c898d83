/*
 * Stream helper used to read response bodies.
 */
package com.netease.mpay.oversea.scan.server.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class NetUtils {

    public static byte[] inputStreamToByteArray(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        // Reads 4096-byte chunks until read returns -1, writing only count bytes each time, so a
        // short last chunk adds no stale bytes.
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        // The stream is closed after a complete read.
        in.close();
        return out.toByteArray();
    }
}
