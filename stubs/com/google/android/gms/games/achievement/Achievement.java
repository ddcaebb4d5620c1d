// Stand-in for Google Play Games services' achievement (Google Play Games services cannot be had
// here): one player's state of one achievement as loaded.
package com.google.android.gms.games.achievement;

public class Achievement {
    public static final int STATE_UNLOCKED = 0;
    public static final int STATE_REVEALED = 1;
    public static final int TYPE_STANDARD = 0;
    public static final int TYPE_INCREMENTAL = 1;

    private final String mId;
    private final String mName;
    private final int mType;
    private final int mTotalSteps;
    private final int mCurrentSteps;
    private final int mState;

    Achievement(String id, String name, int type, int totalSteps, int currentSteps, int state) {
        mId = id;
        mName = name;
        mType = type;
        mTotalSteps = totalSteps;
        mCurrentSteps = currentSteps;
        mState = state;
    }

    public String getAchievementId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public int getType() {
        return mType;
    }

    public int getState() {
        return mState;
    }

    public int getCurrentSteps() {
        return mCurrentSteps;
    }

    public int getTotalSteps() {
        return mTotalSteps;
    }
}
