// Stand-in for Google Play Games services' achievements API (Google Play Games services cannot be
// had here): the run defines its achievements; each player's steps and unlocks are kept and loads
// are made from them.
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class Achievements {
    public interface LoadAchievementsResult extends Result {
        AchievementBuffer getAchievements();
    }

    /** id to {name, type, total steps}, in the order of definition. */
    private final LinkedHashMap<String, Object[]> mDefinitions = new LinkedHashMap<String, Object[]>();
    /** "player/id" to steps; unlocked when steps reach the total. */
    private final HashMap<String, Integer> mSteps = new HashMap<String, Integer>();

    /** Defines an achievement, as the game's console entry would; a standard one has 1 step. */
    public void define(String id, String name, int type, int totalSteps) {
        mDefinitions.put(id, new Object[] {name, type, type == Achievement.TYPE_STANDARD ? 1 : totalSteps});
    }

    public PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload) {
        final Status status = new Status(Games.statusOf(client));
        final ArrayList<Achievement> list = new ArrayList<Achievement>();
        if (client.isConnected()) {
            for (String id : mDefinitions.keySet()) {
                Object[] d = mDefinitions.get(id);
                int total = (Integer) d[2];
                int steps = stepsOf(client, id);
                list.add(new Achievement(id, (String) d[0], (Integer) d[1], total, steps,
                        steps >= total ? Achievement.STATE_UNLOCKED : Achievement.STATE_REVEALED));
            }
        }
        return new PendingResult<LoadAchievementsResult>(new LoadAchievementsResult() {
            public Status getStatus() {
                return status;
            }

            public AchievementBuffer getAchievements() {
                return new AchievementBuffer(list);
            }
        });
    }

    /** Steps only rise and stop at the total. */
    public void setSteps(GoogleApiClient client, String id, int numSteps) {
        Object[] d = mDefinitions.get(id);
        if (d != null && (Integer) d[1] == Achievement.TYPE_INCREMENTAL) {
            int steps = Math.max(stepsOf(client, id), Math.min(numSteps, (Integer) d[2]));
            mSteps.put(Games.Players.getCurrentPlayerId(client) + "/" + id, steps);
        }
    }

    public void unlock(GoogleApiClient client, String id) {
        Object[] d = mDefinitions.get(id);
        if (d != null) {
            mSteps.put(Games.Players.getCurrentPlayerId(client) + "/" + id, (Integer) d[2]);
        }
    }

    public Intent getAchievementsIntent(GoogleApiClient client) {
        return new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS");
    }

    private int stepsOf(GoogleApiClient client, String id) {
        Integer steps = mSteps.get(Games.Players.getCurrentPlayerId(client) + "/" + id);
        return steps != null ? steps : 0;
    }
}
