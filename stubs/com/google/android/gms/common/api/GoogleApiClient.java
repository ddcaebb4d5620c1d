// Stand-in for Google Play services' API client (Google Play services cannot be had here): a
// connection of one player to the in-memory game service of the Games stand-in.
package com.google.android.gms.common.api;

import com.google.android.gms.games.Player;

public class GoogleApiClient {
    private Player mPlayer;
    private int mGravityForPopups;

    /** Connects the player; null disconnects. */
    public void connect(Player player) {
        mPlayer = player;
    }

    public void disconnect() {
        mPlayer = null;
    }

    public boolean isConnected() {
        return mPlayer != null;
    }

    /** The connected player, or null while disconnected. */
    public Player getPlayer() {
        return mPlayer;
    }

    public int getGravityForPopups() {
        return mGravityForPopups;
    }

    public void setGravityForPopups(int gravity) {
        mGravityForPopups = gravity;
    }
}
