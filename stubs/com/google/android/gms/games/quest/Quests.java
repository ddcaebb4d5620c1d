// Stand-in for Google Play Games services' quests API (Google Play Games services cannot be had
// here): the run defines its quests (one milestone each, counted by one event). A player accepts an
// open quest; events the player sends then count towards it (see Events); when the target is
// reached the quest is completed, the player's registered listeners hear of it, and the milestone
// can be claimed once.
package com.google.android.gms.games.quest;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Everything here runs at once in memory: each PendingResult wraps a result already worked out,
 * and quest progress is kept per player id and quest id for as long as this Quests object lives.
 * The first look at a quest for a player, by any method, creates its entry as open with zero
 * progress, so load and onEvent create entries for every defined quest.
 */
public class Quests {
    public static final int SORT_ORDER_ENDING_SOON_FIRST = 1;

    public interface LoadQuestsResult extends Result {
        QuestBuffer getQuests();
    }

    public interface AcceptQuestResult extends Result {
        Quest getQuest();
    }

    public interface ClaimMilestoneResult extends Result {
        Quest getQuest();
    }

    /** questId to {eventId, milestoneId, target}. */
    private final LinkedHashMap<String, Object[]> mDefinitions = new LinkedHashMap<String, Object[]>();
    /** "player/questId" to {quest state, progress, milestone state}. */
    private final HashMap<String, long[]> mProgress = new HashMap<String, long[]>();
    private final LinkedHashMap<GoogleApiClient, QuestUpdateListener> mListeners = new LinkedHashMap<GoogleApiClient, QuestUpdateListener>();

    /** Defines a quest, as the game's console entry would. */
    public void define(String questId, String eventId, String milestoneId, long target) {
        mDefinitions.put(questId, new Object[] {eventId, milestoneId, target});
    }

    public void registerQuestUpdateListener(GoogleApiClient client, QuestUpdateListener listener) {
        mListeners.put(client, listener);
    }

    public void unregisterQuestUpdateListener(GoogleApiClient client) {
        mListeners.remove(client);
    }

    /**
     * sortOrder and forceReload are ignored here, so quests come back in the order they were
     * defined, while the library sorts them by the order asked for.
     */
    public PendingResult<LoadQuestsResult> load(GoogleApiClient client, int[] questSelectors, int sortOrder, boolean forceReload) {
        final Status status = new Status(Games.statusOf(client));
        final ArrayList<Quest> list = new ArrayList<Quest>();
        if (client.isConnected()) {
            for (String questId : mDefinitions.keySet()) {
                Quest quest = questOf(client, questId);
                for (int selector : questSelectors) {
                    if (selector == quest.getState()) {
                        list.add(quest);
                    }
                }
            }
        }
        return new PendingResult<LoadQuestsResult>(new LoadQuestsResult() {
            public Status getStatus() {
                return status;
            }

            public QuestBuffer getQuests() {
                return new QuestBuffer(list);
            }
        });
    }

    public PendingResult<AcceptQuestResult> accept(GoogleApiClient client, String questId) {
        int code = Games.statusOf(client);
        if (code == GamesStatusCodes.STATUS_OK) {
            long[] p = mDefinitions.containsKey(questId) ? progressOf(client, questId) : null;
            if (p == null || p[0] != Quest.STATE_OPEN) {
                code = GamesStatusCodes.STATUS_NOT_FOUND;
            } else {
                p[0] = Quest.STATE_ACCEPTED;
            }
        }
        final Status status = new Status(code);
        final Quest quest = code == GamesStatusCodes.STATUS_OK ? questOf(client, questId) : null;
        return new PendingResult<AcceptQuestResult>(new AcceptQuestResult() {
            public Status getStatus() {
                return status;
            }

            public Quest getQuest() {
                return quest;
            }
        });
    }

    public PendingResult<ClaimMilestoneResult> claim(GoogleApiClient client, String questId, String milestoneId) {
        int code = Games.statusOf(client);
        if (code == GamesStatusCodes.STATUS_OK) {
            Object[] d = mDefinitions.get(questId);
            long[] p = d != null && d[1].equals(milestoneId) ? progressOf(client, questId) : null;
            if (p == null || p[2] != Milestone.STATE_COMPLETED_NOT_CLAIMED) {
                code = GamesStatusCodes.STATUS_NOT_FOUND;
            } else {
                p[2] = Milestone.STATE_CLAIMED;
            }
        }
        final Status status = new Status(code);
        final Quest quest = code == GamesStatusCodes.STATUS_OK ? questOf(client, questId) : null;
        return new PendingResult<ClaimMilestoneResult>(new ClaimMilestoneResult() {
            public Status getStatus() {
                return status;
            }

            public Quest getQuest() {
                return quest;
            }
        });
    }

    /**
     * The selectors are ignored here, while the library's screen shows only the quests that match
     * them.
     */
    public Intent getQuestsIntent(GoogleApiClient client, int[] questSelectors) {
        return new Intent("com.google.android.gms.games.SHOW_QUESTS");
    }

    public Intent getQuestIntent(GoogleApiClient client, String questId) {
        return new Intent("com.google.android.gms.games.SHOW_QUEST").putExtra("questId", questId);
    }

    /** Counts an event of the client's player towards the accepted quests it belongs to. */
    public void onEvent(GoogleApiClient client, String eventId, int numIncrements) {
        for (String questId : mDefinitions.keySet()) {
            Object[] d = mDefinitions.get(questId);
            long[] p = progressOf(client, questId);
            if (d[0].equals(eventId) && p[0] == Quest.STATE_ACCEPTED) {
                // Progress stops at the target: with 8 of 10 counted, an event of 5 sets 10, not
                // 13, and the quest is completed at once.
                p[1] = Math.min(p[1] + numIncrements, (Long) d[2]);
                if (p[1] >= (Long) d[2]) {
                    p[0] = Quest.STATE_COMPLETED;
                    p[2] = Milestone.STATE_COMPLETED_NOT_CLAIMED;
                    for (GoogleApiClient c : mListeners.keySet()) {
                        if (c.isConnected() && c.getPlayer().getPlayerId().equals(client.getPlayer().getPlayerId())) {
                            mListeners.get(c).onQuestCompleted(questOf(client, questId));
                        }
                    }
                }
            }
        }
    }

    private long[] progressOf(GoogleApiClient client, String questId) {
        String key = Games.Players.getCurrentPlayerId(client) + "/" + questId;
        if (!mProgress.containsKey(key)) {
            mProgress.put(key, new long[] {Quest.STATE_OPEN, 0, Milestone.STATE_NOT_COMPLETED});
        }
        return mProgress.get(key);
    }

    private Quest questOf(GoogleApiClient client, String questId) {
        Object[] d = mDefinitions.get(questId);
        long[] p = progressOf(client, questId);
        return new Quest(questId, (int) p[0], new Milestone((String) d[1], p[1], (Long) d[2], (int) p[2]));
    }
}
