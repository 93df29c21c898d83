/*
 * Makes a run id from a random UUID with its dashes removed, giving 32 hex characters that never
 * change afterwards.
 */
package com.dev.downloader.model;

import java.util.UUID;

/**
 * Id of one download job's run.
 */
public class SessionId {
    private final String value;

    private SessionId(String value) {
        this.value = value;
    }

    public static SessionId newInstance() {
        return new SessionId(UUID.randomUUID().toString().replace("-", ""));
    }

    public String value() {
        return value;
    }
}
