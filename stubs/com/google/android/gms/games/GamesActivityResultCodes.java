// Stand-in for Google Play Games services' activity result codes (Google Play Games services cannot
// be had here).
package com.google.android.gms.games;

public final class GamesActivityResultCodes {
    /** A Play Games screen returns this when the player signed out in it. */
    public static final int RESULT_RECONNECT_REQUIRED = 10001;
}
