// Stand-in for Play Games' player buffer.
package com.google.android.gms.games;

import java.util.Iterator;
import java.util.List;

public class PlayerBuffer implements Iterable<Player> {
    private final List<Player> players;

    PlayerBuffer(List<Player> players) { this.players = players; }

    public Iterator<Player> iterator() { return players.iterator(); }

    /**
     * Frees nothing here, unlike Play Games' buffer release.
     */
    public void release() { }
}
