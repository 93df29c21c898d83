/*
 * Holds a cutout flag and four safe-area insets, each starting at -1.
 */
package com.netease.lotr;

class CutOutInfo {
    public boolean mIsCutOut = false;
    public int mSafeAreaLeft = -1;
    public int mSafeAreaRight = -1;
    public int mSafeAreaTop = -1;
    public int mSafeAreaBottom = -1;
}
