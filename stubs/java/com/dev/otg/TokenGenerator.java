package com.dev.otg;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import okhttp3.HttpUrl;
import okhttp3.Request;

/**
 * Stand-in for the otg URL-signing library of the CDN: signs a request with the project's key by adding
 * the expiry time "t" and "sign" = md5(key + path + t) to the query.
 */
public class TokenGenerator {

    private static final long VALID_SECONDS = 3600;

    private final String key;

    private TokenGenerator(String key) {
        this.key = key;
    }

    public static TokenGenerator newInstance(String key) {
        return new TokenGenerator(key);
    }

    public Request generate(Request request) {
        HttpUrl url = request.url();
        String t = Long.toString(System.currentTimeMillis() / 1000 + VALID_SECONDS);
        HttpUrl signed = url.newBuilder()
                .setQueryParameter("t", t)
                .setQueryParameter("sign", md5(key + url.encodedPath() + t))
                .build();
        return request.newBuilder().url(signed).build();
    }

    private static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
