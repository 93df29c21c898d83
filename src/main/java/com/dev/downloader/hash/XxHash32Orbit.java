/*
 * Adapts the 32-bit xxHash implementation to the XxHashingImpl base: update feeds byte ranges into
 * one running hash and getResult formats its digest.
 */
package com.dev.downloader.hash;

import com.joom.xxhash.XxHash32;

/**
 * @brief Orbit imp of XxHash32 xxHashing
 */
public class XxHash32Orbit extends XxHashingImpl {

  private final XxHash32 hash32;

  public XxHash32Orbit(final int seed) {
    super(seed);
    this.hash32 = new XxHash32(seed);
  }

  @Override
  public void update(byte[] buf, int offset, int len) {
    this.hash32.update(buf, offset, len);
  }

  @Override
  public String getResult() {
    // Prints the digest as eight zero-padded lowercase hex digits, so a digest of 0x1a2b becomes
    // "00001a2b".
    return String.format("%08x", hash32.digest());
  }
}
