// Stand-in for Google Play Games services' quest milestone (Google Play Games services cannot be
// had here): reached when its event has counted up to the target.
package com.google.android.gms.games.quest;

public class Milestone {
    public static final int STATE_NOT_COMPLETED = 1;
    public static final int STATE_COMPLETED_NOT_CLAIMED = 2;
    public static final int STATE_CLAIMED = 3;

    private final String mMilestoneId;
    private final long mCurrentProgress;
    private final long mTargetProgress;
    private final int mState;

    Milestone(String milestoneId, long currentProgress, long targetProgress, int state) {
        mMilestoneId = milestoneId;
        mCurrentProgress = currentProgress;
        mTargetProgress = targetProgress;
        mState = state;
    }

    public String getMilestoneId() {
        return mMilestoneId;
    }

    public long getCurrentProgress() {
        return mCurrentProgress;
    }

    public long getTargetProgress() {
        return mTargetProgress;
    }

    public int getState() {
        return mState;
    }
}
