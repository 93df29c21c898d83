package com.netease.ntunisdk.google;

// The Play Games implementation SdkGoogleX uses.
public class ApiManager {
    public static Api getApi() {
        return new GooglePGSApi();
    }
}
