package com.dev.downloader.model;

/**
 * Id of a job in the requests (X-Ntes-Orbit-ID) and reports: its session and start time.
 */
public class OrbitId {
    private final String value;

    private OrbitId(String value) {
        this.value = value;
    }

    public static OrbitId newInstance(SessionId sessionId) {
        return new OrbitId(sessionId.value() + "-" + System.currentTimeMillis());
    }

    public String value() {
        return value;
    }
}
