// Stand-in for Google Play Games services' quest (Google Play Games services cannot be had here):
// one player's state of one quest, with its one milestone.
package com.google.android.gms.games.quest;

import android.os.Parcel;
import android.os.Parcelable;

public class Quest implements Parcelable {
    public static final int STATE_OPEN = 1;
    public static final int STATE_ACCEPTED = 2;
    public static final int STATE_COMPLETED = 3;
    public static final int[] SELECT_ALL_QUESTS = {STATE_OPEN, STATE_ACCEPTED, STATE_COMPLETED};
    /** The quest the player picked, as a parcelable in a screen's result or a launch intent. */
    public static final String EXTRA_QUEST = "com.google.android.gms.games.QUEST";

    private final String mQuestId;
    private final int mState;
    private final Milestone mMilestone;

    Quest(String questId, int state, Milestone milestone) {
        mQuestId = questId;
        mState = state;
        mMilestone = milestone;
    }

    public String getQuestId() {
        return mQuestId;
    }

    public int getState() {
        return mState;
    }

    public Milestone getCurrentMilestone() {
        return mMilestone;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mQuestId);
    }
}
