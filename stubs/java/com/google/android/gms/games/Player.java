// Stand-in for a Play Games player.
package com.google.android.gms.games;

import android.net.Uri;

/**
 * A class here; Play Games' Player is an interface.
 */
public class Player {
    private final String playerId, displayName;
    private final Uri iconImageUri;

    public Player(String playerId, String displayName, Uri iconImageUri) {
        this.playerId = playerId;
        this.displayName = displayName;
        this.iconImageUri = iconImageUri;
    }

    public String getPlayerId() { return playerId; }
    public String getDisplayName() { return displayName; }
    public Uri getIconImageUri() { return iconImageUri; }
}
