package com.netease.ntunisdk.kas;

public final class R {
    private R() {
    }

    public static final class raw {
        private raw() {
        }

        /**
         * 用于保活的 sound
         */
        public static final int orbit = 0x7f120000;
    }

    public static final class string {
        private string() {
        }

        /**
         * 前台服务通知文案
         */
        public static final int unikas_message = 0x7f0e01e4;
        public static final int unikas_title = 0x7f0e01e5;
    }
}
