// Stand-in for Google Play Games services' events API (Google Play Games services cannot be had
// here): an event the player sends counts towards the player's accepted quests.
package com.google.android.gms.games.event;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

public class Events {
    public void increment(GoogleApiClient client, String eventId, int numIncrements) {
        Games.Quests.onEvent(client, eventId, numIncrements);
    }
}
