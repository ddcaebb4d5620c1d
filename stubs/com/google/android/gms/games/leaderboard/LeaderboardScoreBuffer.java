// Stand-in for Google Play Games services' leaderboard score buffer (Google Play Games services
// cannot be had here).
package com.google.android.gms.games.leaderboard;

import com.google.android.gms.common.data.DataBuffer;

import java.util.List;

public class LeaderboardScoreBuffer extends DataBuffer<LeaderboardScore> {
    LeaderboardScoreBuffer(List<LeaderboardScore> items) {
        super(items);
    }
}
