/*
 * Library version string and a User-Agent built from it and the running Android release, for
 * example "Orbit/3.6.0 (android 13)".
 */
package com.dev.downloader.constant;

import android.os.Build;

/**
 * @brief Version info
 */
public class Version {
  public static final String value = "3.6.0";
  public static final String UA = "Orbit/" + Version.value + " (android " + Build.VERSION.RELEASE + ")";
}
