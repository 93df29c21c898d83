package com.dev.downloader;

public final class R {
    private R() {}

    public static final class raw {
        public static final int orbit = 2131886080;

        private raw() {}
    }

    public static final class string {
        public static final int unikas_message = 2131624420;
        public static final int unikas_title = 2131624421;

        private string() {}
    }
}
