/*
 * Creates a hashing instance chosen by bit width.
 */
package com.dev.downloader.hash;

public class XxHashingManager {
  public static synchronized XxHashingInterface createInstance(final int bit) {
    return XxHashingManager.createInstance(bit, 0);
  }

  public static synchronized XxHashingInterface createInstance(final int bit, final int seed) {
    // Bit values 1 and 64 give the 64-bit hasher; 32 and any other value fall to the 32-bit one;
    // the one-argument form passes seed 0.
    switch (bit) {
      case 1:
      case 64: {
        return new XxHash64Orbit(seed);
      }
      default:
      case 32: {
        return new XxHash32Orbit(seed);
      }
    }
  }
}
