/*
 * Streaming hash: feed chunks with update, then read getResult as text.
 */
package com.dev.downloader.hash;

public interface XxHashingInterface {
    void update(byte[] buf, int offset, int len);

    String getResult();
}
