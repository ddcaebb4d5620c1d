// Stand-in for Google Play Games services' status codes (Google Play Games services cannot be had
// here).
package com.google.android.gms.games;

public final class GamesStatusCodes {
    public static final int STATUS_OK = 0;
    /** The client is not connected. */
    public static final int STATUS_CLIENT_RECONNECT_REQUIRED = 2;
    /** No such achievement, leaderboard, request or quest, or it is in no state for the call. */
    public static final int STATUS_NOT_FOUND = 3;
}
