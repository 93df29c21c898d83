package com.netease.pharos;

public final class R {
  private R() {}
}
