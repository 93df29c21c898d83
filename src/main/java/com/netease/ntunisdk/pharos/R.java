package com.netease.ntunisdk.pharos;

public final class R {
}
