// Stand-in for Google Play Games services' game request (Google Play Games services cannot be had
// here): a gift or wish one player sent to another.
package com.google.android.gms.games.request;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.games.Player;

public class GameRequest implements Parcelable {
    public static final int TYPE_GIFT = 1;
    public static final int TYPE_WISH = 2;
    public static final int TYPE_ALL = TYPE_GIFT | TYPE_WISH;

    private final String mRequestId;
    private final Player mSender;
    private final String mRecipientId;
    private final int mType;
    private final byte[] mData;

    GameRequest(String requestId, Player sender, String recipientId, int type, byte[] data) {
        mRequestId = requestId;
        mSender = sender;
        mRecipientId = recipientId;
        mType = type;
        mData = data;
    }

    public String getRequestId() {
        return mRequestId;
    }

    public Player getSender() {
        return mSender;
    }

    String getRecipientId() {
        return mRecipientId;
    }

    public int getType() {
        return mType;
    }

    public byte[] getData() {
        return mData;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mRequestId);
    }
}
