// Stand-in for Google Play Games services' game request buffer (Google Play Games services cannot
// be had here).
package com.google.android.gms.games.request;

import com.google.android.gms.common.data.DataBuffer;

import java.util.List;

public class GameRequestBuffer extends DataBuffer<GameRequest> {
    GameRequestBuffer(List<GameRequest> items) {
        super(items);
    }
}
