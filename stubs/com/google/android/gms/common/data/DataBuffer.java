// Stand-in for Google Play services' data buffer (Google Play services cannot be had here): a
// list of loaded entries that is closed after use.
package com.google.android.gms.common.data;

import java.util.ArrayList;
import java.util.List;

public class DataBuffer<T> {
    private final ArrayList<T> mItems;
    private boolean mClosed;

    public DataBuffer(List<T> items) {
        mItems = new ArrayList<T>(items);
    }

    public int getCount() {
        return mClosed ? 0 : mItems.size();
    }

    public T get(int position) {
        if (mClosed) {
            throw new IllegalStateException("buffer closed");
        }
        return mItems.get(position);
    }

    public void close() {
        mClosed = true;
    }
}
