// Stand-in for Play Games' "the player must consent to share friends" error.
package com.google.android.gms.games;

import android.app.PendingIntent;

public class FriendsResolutionRequiredException extends Exception {
    private final PendingIntent resolution;

    public FriendsResolutionRequiredException(PendingIntent resolution) { this.resolution = resolution; }

    public PendingIntent getResolution() { return resolution; }
}
