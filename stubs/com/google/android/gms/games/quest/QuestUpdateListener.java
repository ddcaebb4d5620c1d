// Stand-in for Google Play Games services' quest update listener (Google Play Games services cannot
// be had here).
package com.google.android.gms.games.quest;

public interface QuestUpdateListener {
    void onQuestCompleted(Quest quest);
}
