// Stand-in for Google Play Games services' entry point (Google Play Games services cannot be had
// here): one plain in-memory game service per process. What is submitted is kept and what is loaded
// is computed from it; achievement and quest definitions are made by the run itself (define).
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;

public final class Games {
    public static final com.google.android.gms.games.achievement.Achievements Achievements = new com.google.android.gms.games.achievement.Achievements();
    public static final com.google.android.gms.games.leaderboard.Leaderboards Leaderboards = new com.google.android.gms.games.leaderboard.Leaderboards();
    public static final com.google.android.gms.games.Players Players = new com.google.android.gms.games.Players();
    public static final com.google.android.gms.games.request.Requests Requests = new com.google.android.gms.games.request.Requests();
    public static final com.google.android.gms.games.quest.Quests Quests = new com.google.android.gms.games.quest.Quests();
    public static final com.google.android.gms.games.event.Events Events = new com.google.android.gms.games.event.Events();

    public static void setGravityForPopups(GoogleApiClient client, int gravity) {
        client.setGravityForPopups(gravity);
    }

    /** The status a call on the client gets: OK while connected. */
    public static int statusOf(GoogleApiClient client) {
        return client.isConnected() ? GamesStatusCodes.STATUS_OK : GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED;
    }
}
