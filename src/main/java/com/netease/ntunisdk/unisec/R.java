package com.netease.ntunisdk.unisec;

public final class R {
}
