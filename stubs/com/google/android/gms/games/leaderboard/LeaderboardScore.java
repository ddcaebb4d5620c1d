// Stand-in for Google Play Games services' leaderboard entry (Google Play Games services cannot be
// had here).
package com.google.android.gms.games.leaderboard;

import android.net.Uri;

import com.google.android.gms.games.Player;

public class LeaderboardScore {
    private final Player mHolder;
    private final long mRawScore;

    LeaderboardScore(Player holder, long rawScore) {
        mHolder = holder;
        mRawScore = rawScore;
    }

    public Player getScoreHolder() {
        return mHolder;
    }

    public Uri getScoreHolderIconImageUri() {
        return mHolder.getIconImageUri();
    }

    public long getRawScore() {
        return mRawScore;
    }
}
