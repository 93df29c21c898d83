package com.dev.downloader.utils;

import java.util.Arrays;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;

/**
 * TLS settings of the download clients: modern TLS, the compatible set for older servers, and cleartext
 * for the [other] type's http urls.
 */
public class OkClientSslSettings {
    public static void process(OkHttpClient.Builder builder) {
        builder.connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS,
                ConnectionSpec.CLEARTEXT));
    }
}
