// Stand-in for Google Play Games services' leaderboards API (Google Play Games services cannot be
// had here): every submitted score is kept with its time; a leaderboard exists once a score is
// submitted to it. A load ranks each player's best score in the time span (day: last 24 hours,
// week: last 7 days), highest first, in a window of maxResults around the current player. This
// service keeps no friends, so the social collection holds only the current player.
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.Player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;

/**
 * Loads are worked out in memory from the submissions kept in this object rather than fetched from
 * the Play Games servers, and each result is built when the call is made.
 */
public class Leaderboards {
    public interface LoadScoresResult extends Result {
        LeaderboardScoreBuffer getScores();
    }

    private static final long DAY = 24L * 60 * 60 * 1000;

    /** Leaderboard id to its submissions {player, score, time}. */
    private final LinkedHashMap<String, ArrayList<Object[]>> mSubmissions = new LinkedHashMap<String, ArrayList<Object[]>>();

    public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
        Player player = Games.Players.getCurrentPlayer(client);
        if (!mSubmissions.containsKey(leaderboardId)) {
            mSubmissions.put(leaderboardId, new ArrayList<Object[]>());
        }
        mSubmissions.get(leaderboardId).add(new Object[] {player, score, System.currentTimeMillis()});
    }

    public PendingResult<LoadScoresResult> loadPlayerCenteredScores(GoogleApiClient client, String leaderboardId, int span, int leaderboardCollection, int maxResults) {
        ArrayList<Object[]> submissions = mSubmissions.get(leaderboardId);
        int code = Games.statusOf(client);
        if (code == GamesStatusCodes.STATUS_OK && submissions == null) {
            code = GamesStatusCodes.STATUS_NOT_FOUND;
        }
        final ArrayList<LeaderboardScore> window = new ArrayList<LeaderboardScore>();
        if (code == GamesStatusCodes.STATUS_OK) {
            String me = client.getPlayer().getPlayerId();
            long since = span == LeaderboardVariant.TIME_SPAN_DAILY ? System.currentTimeMillis() - DAY
                    : span == LeaderboardVariant.TIME_SPAN_WEEKLY ? System.currentTimeMillis() - 7 * DAY : Long.MIN_VALUE;
            LinkedHashMap<String, LeaderboardScore> best = new LinkedHashMap<String, LeaderboardScore>();
            for (Object[] s : submissions) {
                Player p = (Player) s[0];
                LeaderboardScore old = best.get(p.getPlayerId());
                boolean inCollection = leaderboardCollection == LeaderboardVariant.COLLECTION_PUBLIC || me.equals(p.getPlayerId());
                if ((Long) s[2] >= since && inCollection && (old == null || old.getRawScore() < (Long) s[1])) {
                    best.put(p.getPlayerId(), new LeaderboardScore(p, (Long) s[1]));
                }
            }
            ArrayList<LeaderboardScore> ranked = new ArrayList<LeaderboardScore>(best.values());
            Collections.sort(ranked, new Comparator<LeaderboardScore>() {
                public int compare(LeaderboardScore a, LeaderboardScore b) {
                    return Long.compare(b.getRawScore(), a.getRawScore());
                }
            });
            int center = 0;
            for (int i = 0; i < ranked.size(); i++) {
                if (me.equals(ranked.get(i).getScoreHolder().getPlayerId())) {
                    center = i;
                }
            }
            int from = Math.max(0, Math.min(center - maxResults / 2, ranked.size() - maxResults));
            window.addAll(ranked.subList(from, Math.min(ranked.size(), from + maxResults)));
        }
        final Status status = new Status(code);
        return new PendingResult<LoadScoresResult>(new LoadScoresResult() {
            public Status getStatus() {
                return status;
            }

            public LeaderboardScoreBuffer getScores() {
                return new LeaderboardScoreBuffer(window);
            }
        });
    }

    public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
        return new Intent("com.google.android.gms.games.SHOW_LEADERBOARDS");
    }

    public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
        return new Intent("com.google.android.gms.games.SHOW_LEADERBOARD").putExtra("leaderboardId", leaderboardId);
    }
}
